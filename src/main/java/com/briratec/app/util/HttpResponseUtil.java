package com.briratec.app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;

public class HttpResponseUtil {
	
	/**
	 * For responses that are supposed to return a string back. This assumes the string is
	 * what you want to get back from the message.
	 *
	 * @param instream
	 * @return
	 */
	public static String getStringResponse(InputStream instream){
        String result = null;
		try{
			if(instream != null){
				BufferedReader r = new BufferedReader(new InputStreamReader(instream));
			    StringBuilder total = new StringBuilder();
			    String line;
			    while ((line = r.readLine()) != null) {
			        total.append(line);
			    }
			    result = total.toString();
			}
        }catch (Exception e) {
        	e.printStackTrace();
        }finally {
            try {if(instream != null) {instream.close();} } catch (Exception ex) {ex.printStackTrace();}
        }
        return result;
        
        
	}
	
	/**
	 * Writes the entity's bytes to the file in the app's files directory. Returns false for a null
	 * entity or when reading or writing fails. The content stream is closed in every case.
	 */
	public static boolean writeResponseToFile(Context context,  HttpEntity responese, String fileName){
		InputStream instream = null;
		boolean success = false;
		try{
        	if (responese != null) {
        		instream = responese.getContent();
        		FileUtils.copyInputStreamToFile(instream, InternalStorageUtil.getFile(context, fileName));
        		success = true;
        	}
        }catch (Exception e) {
       	 e.printStackTrace();
        }finally {
           try {if(instream != null) instream.close();} catch (Exception ex) {ex.printStackTrace();}
        }
		
		return success;
	}
}
