/*
 * Reads, writes, appends and deletes files in the app's private files directory, resolving every
 * fileName against context.getFilesDir(). Failures are caught and printed or logged rather than
 * thrown, so callers get no error signal beyond deleteFile's boolean and the partial or empty text
 * a read returns. Writes come as Java serialization, whole-string overwrite, or append, the last
 * either on the calling thread or on an AsyncTask.
 */
package com.briratec.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class InternalStorageUtil {

	/**
	 * Used only by stringFromFileNoLimit; stringFromFile logs under "memory".
	 */
	private final static String TAG = "InternalStorageUtil";
	
	/**
	 * Use this for storing objects that implement "Serializable" interface
	 *
	 * @param context
	 * @param fileName
	 * @param o
	 */
	public static void storeFile(Context context, String fileName, Object o){
        File file = new File(context.getFilesDir(), fileName);
        ObjectOutputStream os = null;
        try {
            // The object must be Serializable, or writeObject throws and the exception is only
            // printed; the stream is closed in finally either way.
            os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(o);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Use this for storing a string in a file
     *
     * @param context
     * @param fileName
     * @param replacementString - a string to replace the original string
     */
    public static void storeStringToFile(Context context, String fileName, String replacementString){
        File file = new File(context.getFilesDir(), fileName);
        try
        {
            // false opens the writer in truncate mode, so the whole file is replaced; a missing
            // file is created.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, false));
            try {
                buf.write(replacementString);
            } finally {
                buf.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

	public static void appendFile(Context context, String fileName, String appendage){
		File file = new File(context.getFilesDir(), fileName);
		try
		{
			// true opens in append mode and creates the file if absent; nothing such as a
			// separator is added between pieces.
			BufferedWriter buf = new BufferedWriter(new FileWriter(file,true));
			try {
				buf.append(appendage);
			} finally {
				buf.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static void appendFileInBackground(final Context context, final String fileName, final String appendage){
		// The write runs on a background thread and returns any exception instead of printing it
		// there; onPostExecute prints it on the UI thread. The call returns before the write
		// finishes, so a read right after may not see the appendage.
		new AsyncTask<String, Void, Exception>(){

			@Override
			protected Exception doInBackground(String... strings) {
				// Taken from the execute arguments, which shadow the outer parameters of the same
				// names and carry the same values.
				String fileName = strings[0];
				String appendage = strings[1];
				File file = new File(context.getFilesDir(), fileName);
				try
				{
					BufferedWriter buf = new BufferedWriter(new FileWriter(file,true));
					try {
						buf.append(appendage);
					} finally {
						buf.close();
					}
				}
				catch (FileNotFoundException e)
				{
					return e;
				}
				catch (IOException e)
				{
					return e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception e){
				if (e != null){
					e.printStackTrace();
				}
			}
		}.execute(fileName, appendage);


	}


    public static String stringFromFileNoLimit(Context parent, String fileName){
        File file = new File(parent.getFilesDir(), fileName);
        StringBuilder totalStringBuilder = new StringBuilder();
        try
        {
            String currentLine;
            BufferedReader r = new BufferedReader( new FileReader(file) );
            try {
                while ((currentLine = r.readLine()) != null){
                    Log.v(TAG, "loading:" + currentLine.length() + " bytes");
                    // Line breaks are dropped, so a file holding "a\nb" gives "ab"; a missing file
                    // is logged and gives "".
                    totalStringBuilder.append(currentLine);
                }
            } finally {
                r.close();
            }

        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG,"no file", e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "IO exception?", e);
        }

        return totalStringBuilder.toString();
    }
	
	/**
	 * Unlike stringFromFileNoLimit, this keeps a "\n" after every line including the last, so
	 * "a\nb" returns "a\nb\n"; a missing file gives "".
	 */
	public static String stringFromFile(Context parent, String fileName){
        File file = new File(parent.getFilesDir(), fileName);   
        StringBuilder totalStringBuilder = new StringBuilder();
        try
        {
        	String currentLine;
            BufferedReader r = new BufferedReader( new FileReader(file) );
            try {
            while ((currentLine = r.readLine()) != null){
				Log.v("memory", "loading:" + currentLine.length() + " bytes");
				// The running length (text held so far plus this line) is stored as a Crashlytics
				// key before each append, so a crash report shows how large the string had grown.
				int size = totalStringBuilder.length()+currentLine.length();
				Crashlytics.getInstance().core.setString("total string size", ""+size);
			    totalStringBuilder.append(currentLine);
			    totalStringBuilder.append("\n");
			}
            } finally {
                r.close();
            }

        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        
		return totalStringBuilder.toString();
              
    }
	
	public static File getFile(Context parent, String fileName){
	   // Only builds the path; the file is neither created nor checked.
	   File file = new File(parent.getFilesDir(), fileName);   
	   return file;
    }

	public static boolean deleteFile(Context parent, String fileName){
		File file = new File(parent.getFilesDir(), fileName);
		// A missing file counts as deleted and returns true; false comes only when an existing
		// file could not be removed.
		if (file.exists()){
			return file.delete();
		}
		return true;
	}
	

}
