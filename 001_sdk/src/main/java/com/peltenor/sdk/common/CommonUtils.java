/*
 * Stateless static helpers: delimiter-joined conversions between strings and collections,
 * membership tests over arrays, collections and JSON, hex digests of files and strings, and an
 * epoch date used as a null marker. appendCollection builds on joinArrays, and both hash methods
 * build on bytesToHex.
 */
package com.peltenor.sdk.common;

import android.text.TextUtils;
import android.util.SparseBooleanArray;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {
	/**
	 * Local part of 1 to 256 characters, an @, a first label of 1 to 65 characters that starts
	 * with a letter or digit, then one or more dot-led labels of 1 to 26 characters.
	 */
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
		      "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
		      "\\@" +
		      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
		      "(" +
		      "\\." +
		      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
		      ")+"
		  );
	
	private static final int maxBufferSize = 2097152; // 2Mb 
	/**
	 * Reads UTF-8 lines and puts the delimiter after each one, including the last. The
	 * 2097152-character cap is checked before each append, so the output can pass it by one line.
	 * A single line of that length or longer is dropped. Closing is stays with the caller.
	 */
	public static String streamToString(InputStream is, String delimiter) throws Exception {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8192);
        String line = null;
        while ((line = reader.readLine()) != null && sb.length() < maxBufferSize) {
        	if (line != null && line.length() < maxBufferSize) {
        		sb.append(line).append(delimiter);
        	}
        }
        return sb.toString();
	}
	 
	/**
	 * Each marker is found by its first occurrence, and both searches start at index 0. Example:
	 * src "a[b]c" with "[" and "]" gives "[b]" with markers and "b" without. A missing marker or
	 * an empty src gives null, and an end found before start makes substring throw.
	 */
	public static String extractString(String src, String start, String end, boolean includeMarkers) {
		if (src == null || src.length() == 0)
			return null;
		
		String result = null;
		int startIndex = src.indexOf(start);
		int endIndex = src.indexOf(end);
		if (startIndex >= 0 && endIndex >= 0) {
			if (includeMarkers) {
				result = src.substring(startIndex, endIndex + end.length());
			} else {
				result = src.substring(startIndex + start.length(), endIndex);
			}
		}
		
		return result;
	}
	 
	public static String arrayToString(String[] arr, char delimiter) {
		StringBuilder sb = new StringBuilder();
		if (arr != null) {
			for (String str : arr) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(str);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Each token maps to itself, so the map works as a set and duplicates collapse. An empty str
	 * yields one empty-string key.
	 */
	public static Map<String, String> stringToMap(String str, String delimiterRegex) {
		Map<String, String> map = new HashMap<String, String>();
		if (str != null) {
			String[] values = str.split(delimiterRegex);
			for (String str1 : values) {
				map.put(str1, str1);
			}
		}
		return map;
	}
	
	public static String mapToString(Map<?,?> map, char delimiter) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			for (Object str : map.keySet()) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(str.toString());
			}
		}
		return sb.toString();
	}

	
	/**
	 * Every token must parse as an int, or NumberFormatException propagates; that includes the one
	 * empty token an empty str splits into. The str "," splits into zero tokens, so the capacity
	 * falls back to 10.
	 */
	public static SparseBooleanArray stringToSparseBooleanArray(String str, String delimiterRegex) {
		SparseBooleanArray arr; 
		if (str != null) {
			String[] values = str.split(delimiterRegex);
			arr = new SparseBooleanArray(values.length > 0 ? values.length : 10);
			for (String str1 : values) {
				arr.put(Integer.parseInt(str1), true);
			}
		} else {
			arr = new SparseBooleanArray();
		}
		return arr;
	}
	
	/**
	 * Writes only keys, ascending, whatever their values are, so it reverses
	 * stringToSparseBooleanArray when every value is true.
	 */
	public static String sparseBooleanArrayToString(SparseBooleanArray arr, char delimiter) {
		StringBuilder sb = new StringBuilder();
		if (arr != null) {		
			for (int i = 0; i < arr.size(); i++) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(Integer.valueOf(arr.keyAt(i)).toString());
			}
		}
		return sb.toString();
	}

	/**
	 * A JSONException on any item ends the search with false, even if a later item would match.
	 */
	public static boolean jsonArrayHasString(JSONArray arr, String obj) {
		boolean result = false;
        
		if (obj != null && arr != null) {
			try {
				for (int index = 0; index < arr.length(); index++) {
					if ((result = obj.equals(arr.getString(index)))) {
						break;
					}
				}
    		} catch (JSONException ex) {
    			result = false;
    		}
    	}
    	return result;
	}
	
	/**
	 * Only objects that have fieldName are compared. A blank fieldName or fieldValue, or a
	 * JSONException, gives false.
	 */
	public static boolean arrayOfJSONHasObject(ArrayList<JSONObject> arr, String fieldName, String fieldValue) {
		boolean result = false;
        
		if (arr != null && !TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(fieldValue)) {
			try {
				for (JSONObject obj : arr) {
					if (obj.has(fieldName) && fieldValue.equals(obj.getString(fieldName))) {
						result = true;
						break;
					}
				}
    		} catch (JSONException ex) {
    			result = false;
    		}
    	}
    	return result;
	}
		
	/**
	 * Both arrays must be non-null; the result holds arr1's items followed by arr2's.
	 */
	public static String[] joinArrays(String[] arr1, String[] arr2) {
		String[] arr = new String[arr1.length + arr2.length];
		for (int i = 0; i < arr1.length; i++) {
			arr[i] = arr1[i];
		}
		for (int i = 0; i < arr2.length; i++) {
			arr[i + arr1.length] = arr2[i];
		}
		return arr;
	}
	
	/**
	 * Both arr and str must be non-null. The assignment inside the condition keeps true once a
	 * match breaks the loop.
	 */
	public static boolean isStirngInArray(String[] arr, String str) {
		boolean result = false;
		for (String item : arr) {
			if ((result = str.equals(item))) {
				break;
			}
		}
		return result;
	}	
	
	/**
	 * Returns a new array with str after the items of arr; a null arr counts as empty.
	 */
	public static String[] appendCollection(String[] arr, String str) {
		return joinArrays(arr != null ? arr : new String[0], new String[] { str });
	}

	/**
	 * Returns a new array without any item equal to str; a null arr gives an empty array.
	 */
	public static String[] removeFromCollection(String[] arr, String str) {
		ArrayList<String> list = new ArrayList<String>();
		if (arr != null) {
			for (String item : arr) {
				if (item != null && !item.equals(str)) {
					list.add(item);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Elements must be non-null, because each one is joined through toString.
	 */
	public static String arr2str(Collection<?> arr, char delimiter) {
		StringBuilder sb = new StringBuilder("");
		if (arr != null) {
			for (Object object : arr) {
				if (sb.length() > 0) {
					sb.append(delimiter);
				}
				sb.append(object.toString());
			}
		}
		return sb.toString();
	}
	
    /**
     * OR-ing with 0x100 forces three hex digits, and substring(1,3) then keeps the last two with
     * any leading zero. For example, 0x0A gives "10a" and then "0a", while -1 masks to 255 and
     * gives "1ff" and then "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1,3));
        }
        return sb.toString();
    }
    
    
    /**
     * A null alg means MD5. The file is read in 1024-byte chunks until read returns -1, and the
     * finally block closes the stream.
     */
    public static String getFileHash(String filename, String alg) throws Exception
    {
    	if (alg == null) {
    		alg = "MD5";
    	}
		BufferedInputStream fis  = new BufferedInputStream(new FileInputStream(filename));
		MessageDigest complete = MessageDigest.getInstance(alg);
		
		try {
			byte[] buffer = new byte[1024];
			
			int numRead;
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}		
		return bytesToHex(complete.digest());
    }

    
    public static String stringHashMD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
    	MessageDigest md = MessageDigest.getInstance("MD5");
         // ISO-8859-1 encodes one byte per char, so text.length() equals the byte count passed to
         // update.
         md.update(text.getBytes("iso-8859-1"), 0, text.length());
         return bytesToHex(md.digest());
    }	
    
	/**
	 * The epoch instant, used as an in-band null date; isDateNull treats it the same as a real
	 * null.
	 */
	public static final Date NULL_DATE = new Date(0L);
    
	public static boolean isDateNull(Date date) {
		if (date != null &&  !date.equals(NULL_DATE)) {
			return false;
		}

		return true;
	}    
	
	public static boolean isStringInCollection(Collection<String> coll, String str) {
		boolean result = false;
        
		if (str != null) {
			for (String string : coll) {
				if ((result = str.equals(string))) {
					break;
				}
			}
    	}
    	return result;
	}

	/**
	 * Appends to list and returns how many items were added. A JSONException part-way through
	 * leaves the earlier items in list.
	 */
	public static int jsonArrayToStringCollection(JSONArray arr, Collection<String> list) throws JSONException {
		int total = 0;
		for (int index = 0; index < arr.length(); index++) {
			list.add(arr.getString(index));
			total++;
		}
		
		return total;
	}	
}
