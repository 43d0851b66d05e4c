package com.briratec.app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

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
	 * Returns false for a null entity. Otherwise returns true once getContent and storeFile return
	 * without throwing. The content stream is closed in every case.
	 */
	public static boolean writeResponseToFile(Context context,  HttpEntity responese, String fileName){
		InputStream instream = null;
		boolean success = false;
		try{
        	if (responese != null) {
        		instream = responese.getContent();
        		InternalStorageUtil.storeFile(context, fileName, instream);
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
