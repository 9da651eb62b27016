/*
 * Extracts a zip archive on a background AsyncTask and reports progress and errors through a
 * listener. unzip builds the archive path, clears _errored and starts the task. doInBackground
 * passes each entry to unzipEntry, which resolves the entry under the destination, creates any
 * directories it needs and copies the bytes. A failing step calls unZipError and sets _errored,
 * which stops the loop and keeps onPostExecute from calling finishedSuccessfully. Callbacks made
 * from the copy loop run on the background thread.
 */
package com.sollario.httputils.filemanager;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PS_UnZipper {

	private PS_UnZipListener _listener;
	/**
	 * This flag is shared by every step of one extraction. Once set, the remaining entries are
	 * skipped and finishedSuccessfully is not called; each unzip call clears it.
	 */
	protected boolean _errored;
	
	private String mFileName;
	private String mFilePath;
	private String mDestinationPath;
	private static final String TAG = "PS_UnZipper";
	
	public PS_UnZipper(String fileName, String filePath, String destinationPath, PS_UnZipListener listener){
		this.mFileName = fileName;
		this.mFilePath = filePath;
		this.mDestinationPath = destinationPath;
		this._listener = listener;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public String getFilePath(){
		return this.mFilePath;
	}
	
	public String getDestinationPath(){
		return this.mDestinationPath;
	}
	
	public void unzip(){
		// The archive name is given without its extension, so path "/sdcard/maps" and name "city"
		// give "/sdcard/maps/city.zip".
		String filePathFull = this.mFilePath + "/" + mFileName + ".zip";
		_errored = false;
		new UnZipTask().execute(filePathFull, this.mDestinationPath);
	}
	
	
	
	private class UnZipTask extends AsyncTask<String, Void, Boolean> {
        @SuppressWarnings("rawtypes")
		@Override
        protected Boolean doInBackground(String... params) {
            String filePath = params[0];
            String destinationPath = params[1];

            File archive = new File(filePath);
            try {
                ZipFile zipfile = new ZipFile(archive);
                // unzipEntry catches its own failures instead of throwing, so the flag is checked
                // after each entry to stop at the first error.
                for (Enumeration e = zipfile.entries(); e.hasMoreElements();) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    unzipEntry(zipfile, entry, destinationPath);
                    
                    if (_errored){
                    	break;
                    }
                }
                zipfile.close();
            } catch (Exception e) {
                Log.e(TAG, "Error while extracting file " + archive, e);
                // This branch covers failures that escape unzipEntry, such as an archive that
                // cannot be opened.
                _listener.unZipError(e);
                _errored=true;
                return false;
            } 

            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
        	// The Boolean result is ignored, and only the flag decides whether success is
        	// reported.
        	if (!_errored)
        	{
        		_listener.finishedSuccessfully();
        	}
        }
        @SuppressWarnings("resource")
		private void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

			try {
	            if (entry.isDirectory()) {
	                // A directory entry only creates its folder; nothing is written for it.
	                createDir(resolveEntry(outputDir, entry));
	                
	                return;
	            }

	            File outputFile = resolveEntry(outputDir, entry);
	            // The parent is created here because an archive may list a file before its
	            // folder's entry, or have no folder entries at all.
	            if (!outputFile.getParentFile().exists()) {
	                createDir(outputFile.getParentFile());
	            }

	            BufferedInputStream zin = new BufferedInputStream(zipfile.getInputStream(entry));
				FileOutputStream fout = null;		
				
				try {
					fout = new FileOutputStream(outputFile);
					int bytesWritten=0;
					byte[] buffer = new byte[4096];
                    // getSize returns -1 when the size is unknown, so the maximum can be -1. The
                    // maximum is reset for each entry, and the update value counts bytes of this
                    // entry only.
                    _listener.progressBarMax((int) entry.getSize());
                    int c = zin.read(buffer);
					while (c != -1) {
		    			fout.write(buffer, 0, c);
		    			bytesWritten += c;
		    			_listener.progressBarUpdate(bytesWritten);
		    			c = zin.read(buffer);
		    		}
				} catch (Exception e) {
					_listener.unZipError(e);
					_errored=true;
	            } 
				finally	{
					if (fout != null) {
						fout.close();
					}
					zin.close();
                }
					
			} catch (Exception ex) {
				_listener.unZipError(ex);
                _errored=true;
			}  
        }

        /**
         * Both paths are made canonical before they are compared. For example, output "/data/out"
         * with entry "../x" resolves to "/data/x", which fails the "/data/out/" prefix check and
         * throws. The trailing separator stops a sibling such as "/data/outside" from passing as
         * if it were inside.
         */
        private File resolveEntry(String outputDir, ZipEntry entry) throws IOException {
            File target = new File(outputDir, entry.getName());
            String basePath = new File(outputDir == null ? "" : outputDir).getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
                throw new IOException("Zip entry is outside of the destination directory: " + entry.getName());
            }
            return target;
        }

        /**
         * An existing directory is accepted as it is. When mkdirs fails, the flag is set and the
         * listener is told before the exception is thrown to unzipEntry.
         */
        private void createDir(File dir) {
            if (dir.exists()) {
                return;
            }
            if (!dir.mkdirs()) {
            	RuntimeException runTime = new RuntimeException("Could not create directory: " + dir);
            	_errored=true;
            	_listener.unZipError(runTime);
                throw runTime;
            }
        }
    }
	
	/**
	 * Listener that is used to update ui (can be on background thread!) 
	 *
	 */
    public interface PS_UnZipListener {   	
        public void progressBarMax(int total);
        public void progressBarUpdate(int progress);
    	public void finishedSuccessfully();
    	public void unZipError(Exception excep);
    }

}
