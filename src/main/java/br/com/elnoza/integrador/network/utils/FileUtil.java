/*
 * Extracts a zip archive into the folder that holds the archive file, copying each entry through
 * writeFile and dropping entries whose canonical path would land outside that folder. unzipRaw
 * first saves an incoming stream to disk, then unzips the saved file. Errors are printed, not
 * thrown, so callers get no failure signal.
 */
package br.com.elnoza.integrador.network.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {
	public static final byte[] BUFFER = new byte[1024];
	 
	/**
	 * Writes the stream to zipFile, extracts it into the same folder, then sets the archive's
	 * modification time to 0.
	 */
	public static void unzipRaw(File zipFile, InputStream zipStream){
		writeFile(zipFile, zipStream);
		unzip(zipFile);
		zipFile.setLastModified(0);
	}
    public static void unzip(File fNewFile) {
    	
        ZipInputStream zis = null;
        try {
        	
    		zis = new ZipInputStream(new FileInputStream(fNewFile));
    		// Canonical form of the archive's folder, the root that every extracted path is
    		// checked against.
    		String sBasePath = new File(fNewFile.getParent() + "/").getCanonicalPath();
            ZipEntry ze;
    		while ((ze = zis.getNextEntry()) != null) {
				

	            if(ze.getName().contains("__MACOSX") || 
	            		ze.getName().contains(".DS_Store")){
	            	continue;
	            }
	    		Log.d("ZIP", ze.getName());
	            	if(ze.isDirectory()){
	                File newDir = new File(fNewFile.getParent() + "/" + ze.getName());
	                if(!isInsideFolder(sBasePath, newDir)){
	                	continue;
	                }
	                newDir.mkdir();
	                continue;
	            }		    		
                
                
	    		File fOut = new File(fNewFile.getParent() + "/" + ze.getName());
	    		// An entry such as ../x resolves outside the base folder and is skipped instead of
	    		// written.
	    		if(!isInsideFolder(sBasePath, fOut)){
	    			continue;
	    		}
	    		String sPathFile = fOut.getCanonicalPath();
	    		String sFile = sPathFile.substring(sPathFile.lastIndexOf("/")+1);
	    		sPathFile = sPathFile.substring(0,sPathFile.lastIndexOf("/"));
	    		
	    		File fLocal = new File(sPathFile);
	    		
	    		fLocal.mkdirs();
	    		
	    		
	    		fOut = new File(sPathFile, sFile);
	    		
	    		fOut.createNewFile();
	    		
	    		// writeFile reads to the end of the current entry without closing zis, so the loop
	    		// can move on to the next entry.
	    		writeFile(fOut, zis);

	    		zis.closeEntry();
				

        }
        zis.close();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try { zis.close(); } catch (IOException ignored) { }
            }
        }

    }
    private static boolean isInsideFolder(String sBasePath, File fTarget) throws IOException {
        String sTarget = fTarget.getCanonicalPath();
        // Appending the separator keeps a sibling such as /d/ab from matching base /d/a.
        String sPrefix = sBasePath.endsWith(File.separator) ? sBasePath : sBasePath + File.separator;
        return sTarget.equals(sBasePath) || sTarget.startsWith(sPrefix);
    }
    public static void writeFile(File fOut, InputStream zis) {

        FileOutputStream fout = null;
        // On an IOException the partly written output is closed and deleted; a
        // FileNotFoundException leaves no file to remove.
        try {
            fout = new FileOutputStream(fOut);

            int iLen;
            while ((iLen = zis.read(BUFFER)) > 0) {
                fout.write(BUFFER, 0, iLen);
            }
            fout.close();

        } catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			if (fout != null) {
				try { fout.close(); } catch (IOException ignored) { }
			}
			fOut.delete();
		}
    }
}
