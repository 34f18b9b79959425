/*
 * Produces MD5 digests, either of an object's Java serialization or of a string encoded in a named
 * charset. Both methods report failures through addError, inherited from JGSMDBaseObject, and
 * return null instead of throwing. Callers must check for null and read the recorded errors.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.hash;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;

public class JGSMDMD5Hash extends JGSMDBaseObject {

	/**
	 * Returns the 16-byte MD5 of what ObjectOutputStream writes, so two objects hash alike only
	 * when their serialized bytes, stream header included, are identical. A value that is not
	 * serializable raises NotSerializableException, an IOException, and yields null.
	 */
	public byte[] getObjectHash(final Object value) {
		byte[] hash;
		
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(value);
			// Flushing and closing before toByteArray ensures the buffered serialized data is in
			// the array.
			oos.flush();
			oos.close();
			bos.close();
			final byte[] bdata = bos.toByteArray();
			
			final MessageDigest md = MessageDigest.getInstance("MD5");
			hash = md.digest(bdata);
		} catch (UnsupportedEncodingException ex) {
			addError(new JGSMDError(this, "getObjectHash", "Cannot convert data to byte array", ex));
			hash = null;
		} catch (NoSuchAlgorithmException ex) {
			addError(new JGSMDError(this, "getObjectHash", "Message digest 'MD5' not found", ex));
			hash = null;
		} catch (IOException ex) {
			addError(new JGSMDError(this, "getObjectHash", "Error reading data", ex));
			hash = null;
		}
		
		return(hash);
	}
	
	public byte[] getStringHash(final String value, final String charSetName) {
		byte[] hash;
		
		try {
			// An unknown charset name throws UnsupportedEncodingException and gives null. The same
			// text in different charsets can give different digests.
			final byte[] bdata = value.getBytes(charSetName);
			
			final MessageDigest md = MessageDigest.getInstance("MD5");
			hash = md.digest(bdata);
		} catch (UnsupportedEncodingException ex) {
			addError(new JGSMDError(this, "getStringHash", "Cannot convert data to byte array", ex));
			hash = null;
		} catch (NoSuchAlgorithmException ex) {
			addError(new JGSMDError(this, "getStringHash", "Message digest 'MD5' not found", ex));
			hash = null;
		} catch (IOException ex) {
			addError(new JGSMDError(this, "getStringHash", "Error reading data", ex));
			hash = null;
		}
		
		return(hash);
	}
	
}
