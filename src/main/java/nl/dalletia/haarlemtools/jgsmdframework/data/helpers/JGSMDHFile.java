/*
 * Static helpers for files and folders, grouped around normalising a File to its canonical path.
 * Most helpers first turn a File into that path and then work on the text: comparing, swapping
 * extensions, reading the extension. Other helpers read and write properties and text lines, turn
 * file URLs into Files, delete folder trees with retries and gather files recursively. Read
 * failures give null or an empty array, and write failures give false; the methods do not throw.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.filters.JGSMDFileExtensionFilter;
import nl.dalletia.haarlemtools.jgsmdframework.data.filters.JGSMDFileFilter;
import nl.dalletia.haarlemtools.jgsmdframework.data.filters.JGSMDFolderFilter;

public class JGSMDHFile {
        
        /**
         * Gives the canonical path, with "." and ".." resolved. If resolving fails with an
         * IOException it falls back to the absolute path, so the result is never null; a null File
         * gives "".
         */
        public static String getFullPath(File value){
                if(value==null)return "";
                try {
                        return value.getCanonicalPath();
                } catch (IOException ex) {    
                  return value.getAbsolutePath();  
                }
        }
        
        /**
         * Same fallback rule as getFullPath, but it returns a File, and null stays null instead of
         * becoming an empty value.
         */
        public static File getFullFile(File value){
                if(value==null)return null;
                try {
                        return value.getCanonicalFile();
                } catch (IOException ex) {    
                        return value.getAbsoluteFile();  
                }
        }
        
        /**
         * Compares full paths ignoring case, so "a/../B.txt" and "b.txt" in the same folder
         * compare equal. A null File becomes "", so it sorts before any real path.
         */
        public static int fileCompare(File f1,File f2){
            String f1Str=getFullPath(f1);
            String f2Str=getFullPath(f2);
            return f1Str.compareToIgnoreCase(f2Str);
        }
        
        /**
         * The chosen position decides the result: the text from that dot onward is replaced only
         * when the position equals the last dot. Otherwise ext is appended to the whole path. ext
         * is joined as given, so the caller decides whether it starts with a dot.
         */
        public static File changeExtension(File value,String ext){
                String path=getFullPath(value);
                int posd=path.lastIndexOf(".");
                int poss=path.lastIndexOf("/");
                int posbs=path.lastIndexOf("\\");
                int pos=JGSMDHMath.maxInLimitsDefault(0, Integer.MAX_VALUE, -1, new int[]{posd,poss,posbs});
                return new File(pos>=0 && pos==posd ? JGSMDHString.left(path, pos) + ext : path + ext);
        }

        /**
         * fromExt is matched at the end of the canonical path, ignoring case. When it does not
         * match, the original File comes back as it was, not a canonical copy.
         */
        public static File changeExtensionFrom(File value,String fromExt,String toExt){
                String path=getFullPath(value);
                return  (JGSMDHString.endsWithIgnoreCase(path, fromExt)) ?
                        new File(JGSMDHString.left(path, -fromExt.length()) + toExt) :
                        value;
        }
        
        /**
         * Uses the same position test as changeExtension and returns "" when the chosen position
         * is not the last dot.
         */
        public static String getExtension(File value){
                String path=getFullPath(value);
                int posd=path.lastIndexOf(".");
                int poss=path.lastIndexOf("/");
                int posbs=path.lastIndexOf("\\");
                int pos=JGSMDHMath.maxInLimitsDefault(0, Integer.MAX_VALUE, -1, new int[]{posd,poss,posbs});
                return pos>=0 && pos==posd ? JGSMDHString.right(path, -pos) : "";            

        }
        
        /**
         * On Windows the USERPROFILE environment variable is used; elsewhere the Java "user.home"
         * property is used.
         */
        public static File getUserFolder(){
                String userPath=System.getProperty("os.name").toLowerCase().contains("windows") ?
                            System.getenv("USERPROFILE") :
                            System.getProperty("user.home");
                return new File(userPath);
        }
        
        public static String getLinebreak(){
           String lbreak=System.getProperty("os.name").toLowerCase().contains("windows") ?
                "\r\n" :
                "\n";
           return lbreak;
        }
        
        /**
         * Returns null, not an empty Properties, for a null File, a missing file or a read error,
         * so callers can tell that nothing was loaded.
         */
        public static Properties loadProperties(File f){
            Properties result;
            if (f==null) return null;
            if (!f.exists()) return null;
            result=new Properties();
            try(FileInputStream propStream= new FileInputStream(f)){
                result.load(propStream);
            }catch (IOException ex){
                result=null;
            }
            return result;
        }
        
        /**
         * Writes the fixed header comment given here above the stored pairs. An existing file is
         * overwritten, and any IOException gives false.
         */
        public static boolean saveProperties(File f,Properties props){
            try(FileOutputStream propStream= new FileOutputStream(f)){
                props.store(propStream, "Site Survey Tool GLST");
                return true;
            }catch (IOException ex){
                return false;
            }
        }
        
        /**
         * A null File, a missing file or a failed open gives an empty array. An IOException part
         * way through is swallowed, and the lines read before it are still returned.
         */
        public static String[] loadStrings(File f){
            ArrayList<String> lines=new ArrayList<>();
            BufferedReader reader;
            String line;
            String[] result;
            if (f==null) return new String[0];
            if (!f.exists()) return new String[0];
            try{
                reader=new BufferedReader(new FileReader(f));
            }catch (FileNotFoundException ex){
                return new String[0];
            }
            try{
                while ((line=reader.readLine())!=null)
                    lines.add(line);
                reader.close();
            }catch (IOException ex){

            }
            result=new String[lines.size()];
            lines.toArray(result);
            return result;
        }
        
        /**
         * Each line gets the platform line break, the last line included. A null or empty array
         * still creates or truncates the file, leaving it empty.
         */
        public static boolean saveStrings(File f,String[] value){
            BufferedWriter writer;
            boolean noData=(value==null || value.length<=0);
            try{
                writer=new BufferedWriter(new FileWriter(f));
            }catch (IOException ex){
                return false;
            }
            try{
                String lbreak = JGSMDHFile.getLinebreak();
                if (noData)
                    writer.write("");
                else
                    for (String line : value)
                        writer.write(line + lbreak);
                writer.flush();
                writer.close();
                return true;
            }catch (IOException ex){
                return false;
            }
        }
        
        /**
         * Conversion exceptions are passed on to the caller and not caught here.
         */
        public static File fromURL(URL fileURL) throws MalformedURLException, URISyntaxException{
            URI uri= fileURL.toURI();
            // File(URI) rejects an authority part, so such URLs are rebuilt with "file://"
            if (uri.getAuthority()!=null && uri.getAuthority().length()>0)
                uri=new URL("file://"+fileURL.toString().substring("file:".length())).toURI();            
            return new File(uri);
        }
        
        /**
         * Returns true when there is nothing to delete. Returns false for a non-folder, and for a
         * non-empty folder when deleteFiles is false; a folder holding only subfolders counts as
         * non-empty. Subfolders are handled depth-first.
         */
        public static boolean deleteFolder(File folder,boolean deleteFiles){
            boolean result;
            if (folder==null) return true;
            if (!folder.exists()) return true;
            if (!folder.isDirectory()) return false;
            File[] files = folder.listFiles();
            if (files.length>0 && !deleteFiles) return false;
            for (File file : files) {
                if (!file.isDirectory()){
                    result=false;
                    // Each file gets up to 10 delete attempts, with JGSMDBaseObject.sleep(100)
                    // between them. A file that has disappeared counts as deleted.
                    for (int i=0;i<10;i++) {
                        if (file.delete() || !file.exists()) {
                            result=true;
                            break;
                        }
                        JGSMDBaseObject.sleep(100);
                    }
                    // Stops at the first file that cannot be deleted, so later entries and the
                    // folder itself are left in place.
                    if (!result) return false;
                }else if (!deleteFolder(file, deleteFiles))
                    return false;
            }
            // The folder itself is deleted last, with the same 10-attempt retry, because it can
            // only go once its contents are gone.
            result=false;
            for (int i = 0; i < 10; i++){
                if (folder.delete() || !folder.exists()){
                    result=true;
                    break;
                }
                JGSMDBaseObject.sleep(100); 
            }
            return result;
        }
        
        /**
         * The result lists the matches of this folder first, then the matches of each subfolder in
         * listing order. The name filter is applied only to files, never to choose which
         * subfolders to descend into.
         */
        public static File[] listFiles(File folder,
                                       FilenameFilter filter,
                                       boolean recurse){
            File[] files=folder.listFiles(filter);
            if(recurse){
                ArrayList<File> resultList=new ArrayList<>();
                resultList.addAll(Arrays.asList(files));
                File[] folders=folder.listFiles(
                    new JGSMDFolderFilter(
                        true,null,
                        null,
                        "*"
                    )
                );
                for (File ffolder : folders) {
                    File[] ffiles=listFiles(ffolder, filter, recurse);
                    resultList.addAll(Arrays.asList(ffiles));
                }
                File[] result=new File[resultList.size()];
                resultList.toArray(result);
                return result;
            }else return files;
        }
        
        /**
         * Works like the FilenameFilter overload. The difference is that exclude masks from the
         * framework's three filter types are passed to the folder filter that picks subfolders, so
         * excluded folders are not entered. Other filters give null masks.
         */
        public static File[] listFiles(File folder,
                                       FileFilter filter,
                                       boolean recurse){
            File[] files=folder.listFiles(filter);
            if(recurse){
                ArrayList<File> resultList=new ArrayList<>();
                String[] excludeFileMasks;
                String[] excludeFolderMasks;
                if(filter instanceof JGSMDFileFilter){
                    excludeFileMasks=((JGSMDFileFilter)filter).getExcludeFileMasks();
                    excludeFolderMasks=((JGSMDFileFilter)filter).getExcludeFolderMasks();
                }else if (filter instanceof JGSMDFolderFilter){
                    excludeFileMasks=((JGSMDFolderFilter)filter).getExcludeFileMasks();
                    excludeFolderMasks=((JGSMDFolderFilter)filter).getExcludeFolderMasks();
                }
                else if (filter instanceof JGSMDFileExtensionFilter){
                    excludeFileMasks=((JGSMDFileExtensionFilter)filter).getExcludeFileMasks();
                    excludeFolderMasks=((JGSMDFileExtensionFilter)filter).getExcludeFolderMasks();
                }
                else{
                    excludeFileMasks=null;
                    excludeFolderMasks=null;
                }
                resultList.addAll(Arrays.asList(files));
                File[] folders=folder.listFiles(
                    new JGSMDFolderFilter(
                        true,
                        excludeFolderMasks,
                        excludeFileMasks,
                        "*"
                    )
                );
                for (File ffolder : folders) {
                    File[] ffiles=listFiles(ffolder, filter, recurse);
                    resultList.addAll(Arrays.asList(ffiles));
                }
                File[] result=new File[resultList.size()];
                resultList.toArray(result);
                return result;
            }else return files;
        }
        
}
