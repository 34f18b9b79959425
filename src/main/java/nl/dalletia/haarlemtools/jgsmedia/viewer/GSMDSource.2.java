package nl.dalletia.haarlemtools.jgsmedia.viewer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.TreeMap;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

public class GSMDSource {

	//Write
	private final GSMDLibrary				gMediaLib			= new GSMDLibrary();

	
	//High-res
	private final TreeMap<Integer,Dimension>	gHighResDimensions		= new TreeMap<Integer,Dimension>(new JGSMDIntegerComparator());
	private final TreeMap<Integer,Integer>		gHighResDatabarHeights	= new TreeMap<Integer,Integer>(new JGSMDIntegerComparator());


	
	/**
	 * GSMDFramePointerByReference
	 */
	class GSMDFramePointerByReference
	{
		/**
		 * Holds one native frame buffer and its size; freeData() passes both to
		 * gsmd_io_file_close.
		 */
		private final Pointer	gPointer;
		private final int		gSize;
		private final int		gResult;
		private final int		gResultAt;
		private final int		gPosition;
		
		public GSMDFramePointerByReference(Pointer pPointer, int pSize, int pResult, int pResultAt, int pPosition)
		{
			gPointer	= pPointer;
			gSize		= pSize;
			gResult		= pResult;
			gResultAt	= pResultAt;
			gPosition	= pPosition;
		}
		
		/**
		 * getPointer
		 * @return Pointer
		 */
		public Pointer getPointer()
		{
			return gPointer;
		}
		
		/**
		 * getSize
		 * @return int
		 */
		public int getSize()
		{
			return gSize;
		}
		
		/**
		 * getResult
		 * @return int
		 */
		public int getResult()
		{
			return gResult;
		}
		
		/**
		 * getResultAt
		 * @return int
		 */
		public int getResultAt()
		{
			return gResultAt;
		}
		
		/**
		 * getPosition
		 * @return int
		 */
		public int getPosition()
		{
			return gPosition;
		}
	}
	
	//JP2 Object
	class JP2
	{
		//JP2 Object
		private Pointer						gJP2;
		private boolean						gIsDCI;
		private boolean						gIsMJPEG;
		private boolean						gOpen;
		private final String				gFingerPrint;
		private final String				gFingerPrintName;
		private final String				gFilename;
		private Pointer						gFileData;
		private int							gFileDataSize;
		private int							gImageCount			= 0;
		private int							gFrameCount			= 0;
		private int							gRenderedFrameCount	= 0;
		private int[]						gFramePositions		= new int[0];
		private int							gLocks				= 0;
		private boolean						gNeedsClose			= false;
		/**
		 * Integer.MIN_VALUE marks an ID or index that has not been assigned yet.
		 */
		private int							gID					= Integer.MIN_VALUE;
		private int							gIndex				= Integer.MIN_VALUE;
		private TreeMap<Integer,Integer>	gDatabarPositions	= new TreeMap<Integer,Integer>(new JGSMDIntegerComparator());
		private int							gImageDatabarPosition	= 1;
		private int							gVideoDatabarPosition	= 1;
		
		//Analysis Stuff
		private final String	gAnalysis;
		private final int		gAnalysisOriginalEncryption;
		private final int		gAnalysisEncryption;
		private final int		gAnalysisFileType;
		private final PointerByReference	gWriterTonemapParameters		= new PointerByReference();
		/**
		 * While this is set, freeTonemapParameters() never frees the shared tonemap parameters
		 * natively.
		 */
		private Pointer						gWriterLocalTonemapParameters	= Pointer.NULL;
		/**
		 * Integer.MIN_VALUE means no tonemap index has been set.
		 */
		private int							gWriterTonemapIndex				= Integer.MIN_VALUE;
		private Pointer						gWriterNormalizeHueLUT			= Pointer.NULL;
		private Pointer						gWriterNormalizeSaturationLUT	= Pointer.NULL;
		private Pointer						gWriterNormalizeLuminosityLUT	= Pointer.NULL;
		private Pointer						gWriterNormalizeAlphaLUT		= Pointer.NULL;
		private int							gWriterNormalizeLUTSize			= 0;
		/**
		 * Integer.MIN_VALUE means no normalize index has been set.
		 */
		private int							gWriterNormalizeIndex			= Integer.MIN_VALUE;

		//Frame Stuff
		private final PointerByReference gWriterImage12Data = new PointerByReference();
		private final IntByReference gWriterImage12DataSize	= new IntByReference(0);
		private final PointerByReference gWriterImage8Data = new PointerByReference();
		private final IntByReference gWriterImage8DataSize	= new IntByReference(0);
		private final IntByReference gWriterLeft			= new IntByReference(0);
		private final IntByReference gWriterTop				= new IntByReference(0);
		private final IntByReference gWriterWidth			= new IntByReference(0);
		private final IntByReference gWriterHeight			= new IntByReference(0);
		private final IntByReference gWriterPalette			= new IntByReference(0);
		private final IntByReference gWriterAlpha			= new IntByReference(0);
		private final DoubleByReference gWriterScaleX		= new DoubleByReference(0);
		private final DoubleByReference gWriterScaleY		= new DoubleByReference(0);
		private final PointerByReference gWriterIProperty	= new PointerByReference();
		private final IntByReference gWriterDuration		= new IntByReference(0);
		private ArrayList<GSMDFramePointerByReference>	gFrames;
		
		/**
		 * Constructor
		 */
		public JP2()
		{
			gJP2				= Pointer.NULL;
			gFrames				= null;
			gIsDCI				= false;
			gIsMJPEG			= false;
			gOpen				= false;
			gFingerPrint		= "";
			gFingerPrintName	= "";
			gFileDataSize		= 0;
			gFileData			= Pointer.NULL;
			gFilename			= "";
			gAnalysis			= "";
			gAnalysisOriginalEncryption	= 0;
			gAnalysisEncryption			= 0;
			gAnalysisFileType			= 0;
		}

		/**
		 * Constructor
		 */
		public JP2(Pointer JP2, boolean isDCI, boolean open, String fingerPrint, String fingerPrintName, Pointer fileData, int fileDataSize, String filename, String analysis, int analysisOriginalEncryption, int analysisEncryption, int analysisFileType)
		{
			gJP2				= JP2;
			gFrames				= null;
			gIsDCI				= isDCI;
			gIsMJPEG			= false;
			// A DCI source counts as one image from the start; other sources keep 0 until
			// updateCount().
			if (gIsDCI) gImageCount = 1;
			gOpen				= open;
			gFingerPrint		= fingerPrint;
			gFingerPrintName	= fingerPrintName;
			gFileDataSize		= fileDataSize;
			gFileData			= fileData;
			gFilename			= filename;
			gAnalysis			= analysis;
			gAnalysisOriginalEncryption	= analysisOriginalEncryption;
			gAnalysisEncryption			= analysisEncryption;
			gAnalysisFileType			= analysisFileType;
		}
		
		/**
		 * Constructor
		 */
		public JP2(ArrayList<GSMDFramePointerByReference> frames, boolean isDCI, boolean open, String fingerPrint, String fingerPrintName, Pointer fileData, int fileDataSize, String filename, String analysis, int analysisOriginalEncryption, int analysisEncryption, int analysisFileType)
		{
			// This constructor is only for MJPEG: it holds a frame list instead of a JP2 handle,
			// and the field is set to null rather than Pointer.NULL, so close() still passes it on
			// to the native close.
			gJP2				= null;
			gFrames				= frames;
			gIsDCI				= false;
			gIsMJPEG			= true;
			// The DCI flag was just set to false, so only the MJPEG branch runs.
			if (gIsDCI) gImageCount = 1;
			else
			if (gIsMJPEG)
			{
				gFrameCount		= frames.size();
				// An empty frame list gives an empty position table, so every position lookup
				// returns 0.
				gFramePositions	= gFrameCount > 0 ? new int[gFrameCount] : new int[0];
				// Frame positions are copied from the frames as given, not accumulated as in
				// updateFramePosition().
				for(int i=0;i<gFrameCount;i++) gFramePositions[i] = frames.get(i).getPosition();
			}
			gOpen				= open;
			gFingerPrint		= fingerPrint;
			gFingerPrintName	= fingerPrintName;
			gFileDataSize		= fileDataSize;
			gFileData			= fileData;
			gFilename			= filename;
			gAnalysis			= analysis;
			gAnalysisOriginalEncryption	= analysisOriginalEncryption;
			gAnalysisEncryption			= analysisEncryption;
			gAnalysisFileType			= analysisFileType;
		}
		
		/**
		 * getFilename
		 * @return String
		 */
		public String getFilename()
		{
			return gFilename;
		}
		
		/**
		 * getAnalysis
		 * @return String
		 */
		public String getAnalysis()
		{
			return gAnalysis;
		}
		
		/**
		 * getAnalysisOriginalEncryption
		 * @return int
		 */
		public int getAnalysisOriginalEncryption()
		{
			return gAnalysisOriginalEncryption;
		}

		/**
		 * getAnalysisEncryption
		 * @return int
		 */
		public int getAnalysisEncryption()
		{
			return gAnalysisEncryption;
		}

		/**
		 * getAnalysisFileType
		 * @return int
		 */
		public int getAnalysisFileType()
		{
			return gAnalysisFileType;
		}

		/**
		 * isDCI
		 * @return true if DCI is loaded
		 */
		public boolean isDCI()
		{
			return gIsDCI;
		}
		
		/**
		 * isMJPEG
		 * @return true if MJPEG is loaded
		 */
		public boolean isMJPEG()
		{
			return gIsMJPEG;
		}
		
		public int getIndex()
		{
			return gIndex;
		}
		
		public void setIndex(int val)
		{
			gIndex = val;
		}
		
		public int getID()
		{
			return gID;
		}
		
		public void setID(int val)
		{
			gID = val;
		}
		
		/**
		 * Lock JP2
		 */
		public int lock()
		{
			gLocks++;
			return gLocks;
		}
		
		/**
		 * Unlock JP2
		 */
		public int unlock()
		{
			// The count never drops below 0, so an extra unlock() cannot make later lock() calls
			// look unlocked.
			gLocks = Math.max(0,gLocks-1);
			// This is where a close() deferred by a lock is finally carried out.
			if ((gLocks == 0) && gNeedsClose) close();
			return gLocks;
		}
		
		/**
		 * Test if JP2 is locked
		 * @return true if JP2 is locked
		 */
		public boolean isLocked()
		{
			return (gLocks > 0);
		}
		
		/**
		 * update count
		 */
		public void updateCount(int imageCount, int frameCount)
		{
			// The position table is rebuilt only when the frame count changes; rebuilding discards
			// all stored positions as zeros.
			gImageCount = imageCount;
			if (gFrameCount != frameCount)
			{
				gFrameCount		= frameCount;
				gFramePositions	= frameCount > 0 ? new int[gFrameCount] : new int[0];
			}
		}
		
		/**
		 * frameRendered
		 */
		public void frameRendered()
		{
			gRenderedFrameCount++;
		}
		
		/**
		 * getRenderedFrameCount
		 * @return int
		 */
		public int getRenderedFrameCount()
		{
			return gRenderedFrameCount;
		}
		
		/**
		 * updateFramePosition
		 * @param index Index
		 * @param value Value
		 */
		public void updateFramePosition(int index, int value)
		{
			// positions accumulate: each frame's position is the previous position plus value
			if ((index >= 0) && (index < gFramePositions.length))
				gFramePositions[index] = (index > 0 ? gFramePositions[index-1]+value : value);
		}
		
		public void updateDatabarPosition(int index, int value)
		{
			gDatabarPositions.put(index, value);
			// Negative indexes are video entries and others are image entries; the latest value of
			// each kind becomes the fallback for indexes never stored.
			if (index < 0) gVideoDatabarPosition = value;
			else gImageDatabarPosition = value;
		}
		
		/**
		 * isOpen
		 * @return true if JP2 is loaded
		 */
		public boolean isOpen()
		{
			return gOpen;
		}
		
		/**
		 * getFingerPrint
		 * @return Fingerprint
		 */
		public String getFingerPrint()
		{
			return gFingerPrint;
		}
		
		/**
		 * getFingerPrintName
		 * @return FingerprintName
		 */
		public String getFingerPrintName()
		{
			return gFingerPrintName;
		}
		
		/**
		 * getJP2
		 * @return JP2
		 */
		public Pointer getJP2()
		{
			return gJP2;
		}
		
		/**
		 * getFrames
		 * @return Frames
		 */
		public GSMDFramePointerByReference[] getFrames()
		{
			// Returns a snapshot array; changing it does not change the stored list.
			GSMDFramePointerByReference[] result = new GSMDFramePointerByReference[gFrames.size()];
			gFrames.toArray(result);
			return result;
		}
		
		/**
		 * getImageCount
		 * @return int
		 */
		public int getImageCount()
		{
			// Both paths return the stored count, including 0 or negative values.
			if (gImageCount > 0) return gImageCount;
			return gImageCount;
		}
		
		/**
		 * getFrameCount
		 * @return Framecount
		 */
		public int getFrameCount()
		{
			return gFrameCount;
		}
		
		/**
		 * getFramePosition
		 * @param index Index
		 * @return position
		 */
		public int getFramePosition(int index)
		{
			// Indexes outside the table return 0 instead of throwing.
			return ((index >= 0) && (index < gFramePositions.length)) ? gFramePositions[index] : 0;
		}
		
		public int getDatabarPosition(int index)
		{
			// Indexes without a stored entry fall back to the last video or image value, which
			// starts at 1.
			Integer pos = gDatabarPositions.get(index);
			if (pos == null)
			{
				if (index < 0) return gVideoDatabarPosition;
				return gImageDatabarPosition;
			}
			return pos.intValue();
		}
		
		/**
		 * getWriterTonemapParameters
		 * @return WriterTonemapParameters
		 */
		public PointerByReference getWriterTonemapParameters()
		{
			return gWriterTonemapParameters;
		}
		
		/**
		 * getWriterLocalTonemapParameters
		 * @return Pointer
		 */
		public Pointer getWriterLocalTonemapParameters()
		{
			return gWriterLocalTonemapParameters;
		}

		/**
		 * setWriterLocalTonemapParameters
		 * @param tonemapParameters TonemapParameters
		 */
		public void setWriterLocalTonemapParameters(Pointer tonemapParameters)
		{
			gWriterLocalTonemapParameters = tonemapParameters;
		}
		
		/**
		 * getWriterTonemapIndex
		 * @return Int
		 */
		public int getWriterTonemapIndex()
		{
			return gWriterTonemapIndex;
		}
		
		/**
		 * setWriterTonemapIndex
		 * @param index Index
		 */
		public void setWriterTonemapIndex(int index)
		{
			gWriterTonemapIndex = index;
		}
		
		/**
		 * getWriterNormalizeHueLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeHueLut()
		{
			return gWriterNormalizeHueLUT;
		}
		
		/**
		 * getWriterNormalizeSaturationLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeSaturationLut()
		{
			return gWriterNormalizeSaturationLUT;
		}

		/**
		 * getWriterNormalizeLuminosityLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeLuminosityLut()
		{
			return gWriterNormalizeLuminosityLUT;
		}
		
		/**
		 * getWriterNormalizeAlphaLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeAlphaLut()
		{
			return gWriterNormalizeAlphaLUT;
		}

		/**
		 * setWriterNormalizeLuts
		 * @param hueLUT		HueLUT
		 * @param saturationLUT	SaturationLUT
		 * @param luminosityLUT LuminosityLUT
		 * @param alphaLUT		AlphaLUT
		 * @param size			Size
		 */
		public void setWriterNormalizeLuts(Pointer hueLUT, Pointer saturationLUT, Pointer luminosityLUT, Pointer alphaLUT, int size)
		{
			gWriterNormalizeHueLUT			= hueLUT;
			gWriterNormalizeSaturationLUT	= saturationLUT;
			gWriterNormalizeLuminosityLUT	= luminosityLUT;
			gWriterNormalizeAlphaLUT		= alphaLUT;
			gWriterNormalizeLUTSize			= size;
		}
		
		/**
		 * getWriterNormalizeIndex
		 * @return Int
		 */
		public int getWriterNormalizeIndex()
		{
			return gWriterNormalizeIndex;
		}
		
		/**
		 * setWriterNormalizeIndex
		 * @param index Index
		 */
		public void setWriterNormalizeIndex(int index)
		{
			gWriterNormalizeIndex = index;
		}
		
		/**
		 * getWriterImage12Data
		 * @return PointerByReference
		 */
		public PointerByReference getWriterImage12Data()
		{
			return gWriterImage12Data;
		}
		
		/**
		 * getWriterImage12DataSize
		 * @return IntByReference
		 */
		public IntByReference getWriterImage12DataSize()
		{
			return gWriterImage12DataSize;
		}

		/**
		 * getWriterImage8Data
		 * @return PointerByReference
		 */
		public PointerByReference getWriterImage8Data()
		{
			return gWriterImage8Data;
		}
		
		/**
		 * getWriterImage8DataSize
		 * @return IntByReference
		 */
		public IntByReference getWriterImage8DataSize()
		{
			return gWriterImage8DataSize;
		}
		
		/**
		 * getWriterLeft
		 * @return IntByReference
		 */
		public IntByReference getWriterLeft()
		{
			return gWriterLeft;
		}
		
		/**
		 * getWriterTop
		 * @return IntByReference
		 */
		public IntByReference getWriterTop()
		{
			return gWriterTop;
		}
		
		/**
		 * getWriterWidth
		 * @return IntByReference
		 */
		public IntByReference getWriterWidth()
		{
			return gWriterWidth;
		}
		
		/**
		 * getWriterHeight
		 * @return IntByReference
		 */
		public IntByReference getWriterHeight()
		{
			return gWriterHeight;
		}

		/**
		 * getWriterPalette
		 * @return IntByReference
		 */
		public IntByReference getWriterPalette()
		{
			return gWriterPalette;
		}

		/**
		 * getWriterAlpha
		 * @return IntByReference
		 */
		public IntByReference getWriterAlpha()
		{
			return gWriterAlpha;
		}

		/**
		 * getWriterScaleX
		 * @return DoubleByReference
		 */
		public DoubleByReference getWriterScaleX()
		{
			return gWriterScaleX;
		}

		/**
		 * getWriterScaleY
		 * @return DoubleByReference
		 */
		public DoubleByReference getWriterScaleY()
		{
			return gWriterScaleY;
		}
		
		/**
		 * getWriterIProperty
		 * @return PointerByReference
		 */
		public PointerByReference getWriterIProperty()
		{
			return gWriterIProperty;
		}

		/**
		 * getWriterDuration
		 * @return IntByReference
		 */
		public IntByReference getWriterDuration()
		{
			return gWriterDuration;
		}

		/**
		 * freeData
		 */
		public void freeData()
		{
			// Each buffer is detached from its reference before it is freed, so a repeated
			// freeData() finds size 0 and skips it.
			if (gWriterImage12DataSize.getValue() > 0)
			{
				Pointer ptr = gWriterImage12Data.getValue();
				int ptrSize	= gWriterImage12DataSize.getValue();
				gWriterImage12DataSize.setValue(0);
				gWriterImage12Data.setValue(Pointer.NULL);
				// The 12-bit buffer goes through objectClose with the DCI flag, while the 8-bit
				// buffer is always freed as a colour image.
				objectClose(gIsDCI,ptr,ptrSize);
			}
			if (gWriterImage8DataSize.getValue() > 0)
			{
				Pointer ptr = gWriterImage8Data.getValue();
				int ptrSize	= gWriterImage8DataSize.getValue();
				gWriterImage8DataSize.setValue(0);
				gWriterImage8Data.setValue(Pointer.NULL);
				gMediaLib.gsmd_color_image_close(ptr,ptrSize,0);
			}
			if (gFrames != null)
			{
				// The frames are copied out and the list dropped before the native closes;
				// afterwards getFrames() throws because the list is null.
				GSMDFramePointerByReference[] array = new GSMDFramePointerByReference[gFrames.size()];
				gFrames.toArray(array);
				gFrames.clear();
				gFrames = null;
				for(GSMDFramePointerByReference frame:array) gMediaLib.gsmd_io_file_close(frame.getPointer(),frame.getSize());
			}
		}

		/**
		 * freeTonemapParameters
		 */
		public void freeTonemapParameters()
		{
			// Freeing is skipped when no parameters were stored.
			if (gWriterTonemapParameters.getValue() != Pointer.NULL)
			{
				Pointer ptr	= gWriterTonemapParameters.getValue();
				gWriterTonemapParameters.setValue(null);
				// The shared parameters are freed natively only when no local parameters are set;
				// otherwise only the reference is cleared.
				if (gWriterLocalTonemapParameters == Pointer.NULL) gMediaLib.gsmd_color_tonemap_parameters_close(ptr);
			}
		}

		/**
		 * freeNormalizeLuts
		 */
		public void freeNormalizeLuts()
		{
			// A size of 0 means no tables are held, so the pointers alone never trigger a free.
			if (gWriterNormalizeLUTSize != 0)
			{
				Pointer hueptr			= gWriterNormalizeHueLUT;
				Pointer saturationptr	= gWriterNormalizeSaturationLUT;
				Pointer luminosityptr	= gWriterNormalizeLuminosityLUT;
				Pointer alphaptr		= gWriterNormalizeAlphaLUT;
				int size				= gWriterNormalizeLUTSize;
				gWriterNormalizeHueLUT			= Pointer.NULL;
				gWriterNormalizeSaturationLUT	= Pointer.NULL;
				gWriterNormalizeLuminosityLUT	= Pointer.NULL;
				gWriterNormalizeAlphaLUT		= Pointer.NULL;
				gWriterNormalizeLUTSize			= 0;
				// All four tables are released in one call with the stored size, after the fields
				// are reset.
				gMediaLib.gsmd_color_hsl_close_lookuptables(hueptr,saturationptr,luminosityptr,alphaptr,size);
			}
		}
		
		/**
		 * Close JP2 Object
		 */
		public void close()
		{
			// While locked, closing is deferred: the flag makes the last unlock() call close()
			// again.
			if (isLocked()) gNeedsClose = true;
			else
			{
				// These tables belong to the enclosing source, not to this JP2, so closing any JP2
				// clears the high-res dimensions and databar heights shared by all of them.
				gHighResDimensions.clear();
				gHighResDatabarHeights.clear();
				gNeedsClose	= false;
				gOpen		= false;
				// Frame data, tonemap parameters and lookup tables are released before the JP2
				// handle and the file data.
				freeData();
				freeTonemapParameters();
				freeNormalizeLuts();
				if (gJP2 != Pointer.NULL)
				{
					Pointer ptr = gJP2;
					gJP2 = Pointer.NULL;
					try
						{
						// The DCI flag picks the native close call, so it is reset only after the
						// handle is closed.
						if (gIsDCI) gMediaLib.gsmd_dci_close(ptr);
						else gMediaLib.gsmd_jp2_close(ptr);
						}
					catch(Exception ex)
						{
						}
					gIsDCI = false;
				}
				if (gFileDataSize > 0)
				{
					Pointer ptr	= gFileData;
					int ptrsize	= gFileDataSize;
					gFileDataSize	= 0;
					gFileData		= Pointer.NULL;
					try
						{
						gMediaLib.gsmd_io_file_close(ptr,ptrsize);
						}
					catch(Exception ex)
						{
						}
				}
			}
		}
	}
	
	/**
	 * JP2 Cache ID
	 */
	abstract class GSMDID
	{
		/**
		 * Overloads rather than overrides Object.equals, so collections using Object.equals do not
		 * call it.
		 */
		public abstract boolean equals(GSMDID otherID);
		public abstract int compareTo(GSMDID otherID);
	}
	
	/**
	 * Returns only -1, 0 or 1; it never subtracts, so extreme values cannot overflow.
	 */
	private final static int compareInt(int value1, int value2)
	{
		if (value1 < value2) return -1;
		if (value1 > value2) return 1;
		return 0;
	}

	private final static int compareBool(boolean value1, boolean value2)
	{
		// false sorts before true.
		if (!value1 && value2) return -1;
		if (value1 && !value2) return 1;
		return 0;
	}

	/**
	 * GSMDTileID
	 */
	class GSMDTileID extends GSMDID
	{
        public int		JP2Index;
        public int		index;
        public int		discardLevel;
        public int		shiftLevel;
        public boolean 	tonemap;
        public int		left;
        public int		top;
        
        public GSMDTileID()
        {
        	super();
        }
        
        public GSMDTileID(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top)
        {
        	super();
        	this.JP2Index	= JP2Index;
        	this.index		= index;
        	this.discardLevel	= discardLevel;
        	this.shiftLevel		= shiftLevel;
        	this.tonemap		= tonemap;
        	this.left			= left;
        	this.top			= top;
        }
        
        /**
         * Compare ID
         * @param ID ID
         * @return -1 if less, 0 if equal or 1 if larger
         */
		@Override
        public int compareTo(GSMDID ID)
        {
        	if (ID instanceof GSMDTileID)
        	{
        		int res	= compareInt(JP2Index,((GSMDTileID)ID).JP2Index);
                if (res == 0) res = compareInt(index,((GSMDTileID)ID).index);
                if (res == 0) res = compareInt(discardLevel,((GSMDTileID)ID).discardLevel);
                if (res == 0) res = compareBool(tonemap,((GSMDTileID)ID).tonemap);
                // When both sides are tonemapped the shift level is ignored, so tiles that differ
                // only in shift level sort as equal; equals() treats them the same way.
                if ((res == 0) && !tonemap) res = compareInt(shiftLevel,((GSMDTileID)ID).shiftLevel);
                if (res == 0) res = compareInt(top,((GSMDTileID)ID).top);
                if (res == 0) res = compareInt(left,((GSMDTileID)ID).left);
                return res;
        	}
        	// Against an image ID the JP2 index, left and top are not compared, so a tile sorts
        	// equal to an image ID with the same index, discard level and tonemap/shift settings.
        	if (ID instanceof GSMDImageID)
        	{
        		int res = compareInt(index,((GSMDImageID)ID).index);
                if (res == 0) res = compareInt(discardLevel,((GSMDImageID)ID).discardLevel);
                if (res == 0) res = compareBool(tonemap,((GSMDImageID)ID).tonemap);
                if ((res == 0) && !tonemap) res = compareInt(shiftLevel,((GSMDImageID)ID).shiftLevel);
                return res;
        	}
            // Any other ID type always sorts after this tile and never compares as equal.
            return 1;
        }

		/**
		 * Checks if ID is equal to another ID
		 * @param ID ID
		 * @return true or false
		 */
		@Override
		public boolean equals(GSMDID ID)
		{
			if (ID == null)	return false;
            if (ID instanceof GSMDTileID)
            {
	        	// Shift levels must match unless both IDs are tonemapped, mirroring compareTo so
	        	// equal IDs also compare as 0.
	        	return ((((GSMDTileID)ID).discardLevel == this.discardLevel) &&
	                	(((GSMDTileID)ID).JP2Index		== this.JP2Index) &&
	                	(((GSMDTileID)ID).index			== this.index) &&
	                	(((GSMDTileID)ID).left			== this.left) &&
	                	((((GSMDTileID)ID).shiftLevel	== this.shiftLevel) || (((GSMDTileID)ID).tonemap && this.tonemap)) &&
	                	(((GSMDTileID)ID).top			== this.top));
            }
            // Unlike compareTo, matching an image ID here also requires the same JP2 index, so
            // equals() and compareTo() can disagree for the same pair.
            if (ID instanceof GSMDImageID)
            {
	        	return ((((GSMDImageID)ID).discardLevel == this.discardLevel) &&
	                	(((GSMDImageID)ID).JP2Index		== this.JP2Index) &&
	                	(((GSMDImageID)ID).index		== this.index) &&
	                	((((GSMDImageID)ID).shiftLevel	== this.shiftLevel) || (((GSMDImageID)ID).tonemap && this.tonemap)));
            }
            return false;
	    }

	    /**
	     * Gets String representation of ID
	     * @return String representation of ID
	     */
	    @Override
	    public String toString()
	    {
        	return "GSMDTileID JP2Index="+JP2Index+", index="+index+", discard="+discardLevel+", shift="+shiftLevel+", tone="+tonemap+", left="+left+", top="+top;
	    }
	}
	
}
