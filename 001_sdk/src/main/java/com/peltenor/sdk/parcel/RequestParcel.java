/*
 * Models one request to a remote server together with its response, and moves it between
 * components in three forms: an Android Parcel, a '|'-delimited string, and a field-by-field copy.
 * The request settings are the HTTP verb, domain kind, parameter encoding, expected response
 * format, priority and offline behaviour. Next to them sits a parameter map that can be rendered
 * as a query string, a REST path, a name/value list or a JSON object. The response is stored as
 * text, parsed lazily to JSON, and may travel as bytes through the comress/decomress hooks that
 * subclasses override. Every serialized form writes the fields in one fixed order and stores enums
 * by ordinal, so each writer and its reader must change together.
 */
package com.peltenor.sdk.parcel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.peltenor.sdk.IServerAuthLevel;
import com.peltenor.sdk.common.CommonUtils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Equality and hashing use the request's identity fields: verb, domain type, params type, class
 * name, operation, parameters, user tag and JSON parameters. They do not use uid, result or
 * response, so two separately built requests with the same settings compare equal.
 */
public class RequestParcel implements Parcelable, Cloneable {
	/**
	 * Separates fields in hashCode's key string and in the toString/String-constructor format. The
	 * constructor splits on it as a regex, which is why it is escaped there.
	 */
	private static final char DIVIDER = '|';
    protected static final String LOG_TAG = "RequestParcel";
    public static final int MAX_RESEND_COUNT = 20;

    // Global
    private int resendCount = 0;
    
    /**
     * Set to a random UUID only by the four-argument constructor. The no-argument constructor
     * leaves it null until CopyFromParcel or a deserializing constructor fills it.
     */
    protected String uid;

    /**
     * The Parcel and string forms store enum ordinals, so inserting or reordering constants in any
     * of these enums changes how existing data reads back. Type also decides getAuthLevel.
     */
    public static enum Type {
        Get, Post, Put, Delete
    }

    public static enum Direction {
        toCloud, toApplication
    }

    public static enum ParamsType {
        Get, Rest, PostJSONBody, PostNameValuePair
    }

    public static enum Priority {
        Normal, High
    }

    public static enum NoConnectionReaction {
        Reject, Enqueue, Resend
    }

    public static enum DomainType {
        Base, Appcurl, API2, OperationAsURL
    }

    protected DomainType domainType = DomainType.Base;

    public static enum ResponseType {
        PlainText, JSON, XML, Binary, UUEencode
    }

    public enum ResultCode {
        Success, Fail
    }
    
    
    
    
    
    /**
     * Used by CreateParcelAs through reflection. Fields keep their declared defaults and uid stays
     * null.
     */
    public RequestParcel() {
    }
    
    /**
     * Records both the simple and the full name of the runtime class, so a subclass instance
     * carries the name CreateParcelAs needs to rebuild it later.
     */
    public RequestParcel(String application, Type type, ParamsType paramsType, ResponseType responseType) {
    	uid = UUID.randomUUID().toString();
    	this.application = application;
    	this.type = type;
    	this.paramsType = paramsType;
    	this.responseType = responseType;
    	parcelClassName = getClass().getSimpleName();
    	parcelFullClassName = getClass().getName();
    }
    
    
    
    
    
    /**
     * Field-by-field copy. The params and header maps and the JSON parameters are shared with the
     * source, not duplicated. The response goes through setReponse, then responseReceived is taken
     * from the source. Failures are only logged.
     */
    public void CopyFromParcel(RequestParcel in) {
    	try {
    		resendCount = in.resendCount;
    		uid = in.uid;
    		
    		parcelClassName = in.parcelClassName;
    		parcelFullClassName = in.parcelFullClassName;
            domainType = in.domainType;
            type = in.type;
            paramsType = in.paramsType;
            responseType = in.responseType;
            operation = in.operation;
            application = in.application;
            priority = in.priority;
            noConnectionReaction = in.noConnectionReaction;
            // These are shared references, so a later addParameter or addToHeader call on either
            // object is visible in both.
            params = in.params;
            jsonParameters = in.jsonParameters;
            
            // The two-argument form keeps the exact error code instead of deriving one from the
            // result.
            setResultCode(in.resultCode, in.errorCode);
            
            fileParcel = in.fileParcel;
            contentType = in.contentType;
            localFilePath = in.localFilePath;
            remoteFilePath = in.remoteFilePath;
            startPosition = in.startPosition;
            userTag = in.userTag;
            
            header = in.header;
            affectedParcels = in.affectedParcels;
            compressedResponse = in.compressedResponse;
            
            // setReponse stamps the current time and re-parses JSON, so the next line has to run
            // afterwards to restore the source's timestamp.
            setReponse(in.response);
            responseReceived = in.responseReceived;
    	}
        catch (JSONException ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "CopyFromParcel(Parcel)", ex);
        }
        catch (Exception ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "CopyFromParcel(Parcel)", ex);
        }
    }
    
    /**
     * Rebuilds the request as the class named by parcelFullClassName, which needs a loadable class
     * with an accessible no-argument constructor. On any failure the input object itself is
     * returned, not a copy, so the result may be the same instance as in.
     */
    public static RequestParcel CreateParcelAs(RequestParcel in) {
    	RequestParcel out = null;
    	try {
	    	Class<?> cls = Class.forName(in.getFullClassName());
	    	out = (RequestParcel) cls.newInstance();
	    	out.CopyFromParcel(in);
    	}
    	catch (ClassNotFoundException ex) {
            Log.d(LOG_TAG + "." + in.parcelClassName, "CreateParcelAs(Parcel)", ex);
            out = in;
    	}
    	catch (InstantiationException ex) {
            Log.d(LOG_TAG + "." + in.parcelClassName, "CreateParcelAs(Parcel)", ex);
            out = in;
    	}
    	catch (IllegalAccessException ex) {
            Log.d(LOG_TAG + "." + in.parcelClassName, "CreateParcelAs(Parcel)", ex);
            out = in;
    	}
    	catch (Exception ex) {
            Log.d(LOG_TAG + "." + in.parcelClassName, "CreateParcelAs(Parcel)", ex);
            out = in;
    	}
    	return out;
    }
    
    protected String parcelClassName;
    public String getParcelClassName() {
        return parcelClassName;
    }
    
    protected String parcelFullClassName;
    public String getFullClassName() {
        return parcelFullClassName;
    }

    public void setDomainType(DomainType domainType) {
        this.domainType = domainType;
    }

    public DomainType getDomainType() {
        return domainType;
    }

    protected Type type = Type.Get;

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    protected ParamsType paramsType = ParamsType.PostNameValuePair;

    public void setParamsType(ParamsType paramsType) {
        this.paramsType = paramsType;
    }

    public ParamsType getParamsType() {
        return paramsType;
    }

    protected ResponseType responseType = ResponseType.PlainText;

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    /**
     * The hashCode comparison is a quick filter. When the hashes match, the same fields are
     * compared directly, so a hash collision is not taken as equality. JSON parameters are
     * compared by their toString text. For null or an object of another type, super.equals is
     * used, and it cannot match this.
     */
    public boolean equals(Object other) {
    	if (other != null && other instanceof RequestParcel) {
    		RequestParcel op = (RequestParcel)other;
    		boolean result = false;
    		if (hashCode() == op.hashCode()) {
    			result = getType().equals(op.getType())
    				&& getDomainType().equals(op.getDomainType())
    				&& getParamsType().equals(op.getParamsType())
    				&& getFullClassName().equals(op.getFullClassName())
    				&& getOperation().equals(op.getOperation())
    				&& getParametersAsGet().equals(op.getParametersAsGet())
    				&& TextUtils.equals(getUserTag(), op.getUserTag())
    				&& ((getJSONParameters() == null && op.getJSONParameters() == null) 
    						|| (getJSONParameters() != null && op.getJSONParameters() != null
    							&& getJSONParameters().toString().equals(op.getJSONParameters().toString())));
    		}
    		return result;
    			
    	}
        return super.equals(other);
    }
    
    /**
     * Builds a key string from the identity fields and hashes it. Example: verb Get, domain Base,
     * params type PostNameValuePair, class a.Foo, operation "list" and params {n=1} give
     * "Get|Base|PostNameValuePair|a.Foo|list??n=1". The '?' is doubled because getParametersAsGet
     * already starts with one. With no params the key ends in "list?".
     */
    public int hashCode() {
    	StringBuilder sb = new StringBuilder();
		sb
    		.append(getType().toString()).append(DIVIDER)
			.append(getDomainType().toString()).append(DIVIDER)	
			.append(getParamsType().toString()).append(DIVIDER)
			.append(getFullClassName()).append(DIVIDER)
    		.append(getOperation()).append('?').append(getParametersAsGet());
		// The user tag and JSON parameters are appended only when present, so a null value adds
		// nothing to the key.
		if (getUserTag() != null) {
			sb.append(DIVIDER).append(getUserTag());
		}
		if (getJSONParameters() != null) {
			sb.append(DIVIDER).append(getJSONParameters().toString());
		}
		return sb.toString().hashCode();
    }

    // Command
    protected String operation;

    public String getOperation() {
        return operation;
    }
    
    public void setOperation(String operation) {
        this.operation = operation;
    }

    // Application
    protected String application;

    public void setApplication(String application) {
        this.application = application;
    }
    
    public String getApplication() {
        return application;
    }

    // Priority
    protected Priority priority = Priority.Normal;

    public Priority getPriority() {
        return priority;
    }
    
    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    // NoConnectionReaction
    protected NoConnectionReaction noConnectionReaction = NoConnectionReaction.Reject;

    public NoConnectionReaction getNoConnectionReaction() {
        return noConnectionReaction;
    }
    
    public void setNoConnectionReaction(NoConnectionReaction noConnectionReaction) {
        this.noConnectionReaction = noConnectionReaction;
    }

    // Params
    protected Map<String, String> params = new HashMap<String, String>();

    public void addParameter(String name, String value) {
        params.put(name, value);
    }
    
    /**
     * Returns null both when the name is absent and when it was added with a null value.
     */
    public String getParameter(String name) {    
        if (params.containsKey(name)) {
            return params.get(name);
        }
        return null;
    }
    
    /**
     * When set, getParametersAsJSON returns this object as-is and ignores params. hashCode and
     * equals still include both.
     */
    protected JSONObject jsonParameters;
    public void setJSONParameters(JSONObject jsonParams) {
    	jsonParameters = jsonParams;
    }
    public JSONObject getJSONParameters() {
        return jsonParameters;
    }
    
    /**
     * cmdLine starts with startChar, so a length greater than 1 means at least one parameter has
     * been written. That check puts dividers only between entries and turns an empty map into ""
     * rather than a bare startChar. Keys are appended unencoded; values are URL-encoded as UTF-8,
     * with null becoming empty. Entry order follows HashMap iteration and is not fixed.
     */
    private String getParametersAs(char startChar, char paramDividerChar, char eqChar, boolean replaceEq) {
        StringBuilder cmdLine = new StringBuilder(startChar + "");
        String eqStr = eqChar + "";
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (cmdLine.length() > 1) {
                    cmdLine.append(paramDividerChar);
                }
                // A key that already contains eqChar is treated as a complete pair: its value is
                // ignored and the whole key is encoded. In the REST form '=' first becomes '/',
                // which the encoder then escapes, so key "id=7" gives "id%2F7".
                if (entry.getKey() != null && entry.getKey().contains(eqStr)) {
                	String value;
                	if (replaceEq) {
                		value = entry.getKey().replace(eqChar, paramDividerChar);
                	}
                	else {
                		value = entry.getKey();
                	}
                    cmdLine.append(URLEncoder.encode(value, "UTF-8"));
                }
                else {
                    cmdLine.append(entry.getKey())
                        .append(eqChar)
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
        }
        catch (Exception ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "getParametersAs", ex);
        }
        String result = cmdLine.length() > 1 ? cmdLine.toString() : "";
        if (cmdLine.length() > 1) {
            Log.v(LOG_TAG + "." + parcelClassName, "Params: " + result);
        }
        return result;
    }

    /**
     * Example: params {q=a b} give "?q=a+b", because URLEncoder writes a space as '+'.
     */
    public String getParametersAsGet() {
        return getParametersAs('?', '&', '=', false);
    }
    
    /**
     * Example: params {id=7} give "/id=7". Two entries are joined by '/', as in "/id=7/n=2", in
     * whichever order the map yields them.
     */
    public String getParametersAsRest() {
        return getParametersAs('/', '/', '=', true);
    }

    /**
     * Appends one pair per params entry to the caller's list and returns how many were added.
     * jsonParameters are not included.
     */
    public int insertPostParameters(List<NameValuePair> postParameters) {
    	int count = 0;
        for (String name : params.keySet()) {
            postParameters.add(new BasicNameValuePair(name, params.get(name)));
            count++;
        }
        return count;
    }
    
    /**
     * Without explicit JSON parameters, builds a new object each call in which every params value
     * is a string.
     */
    public JSONObject getParametersAsJSON() throws JSONException {
    	if (jsonParameters != null) {
    		return jsonParameters; 
    	}
        JSONObject obj = new JSONObject();
        for (String name : params.keySet()) {
            obj.put(name, params.get(name));
        }
        Log.v(LOG_TAG + "." + parcelClassName, obj.toString());
        return obj;
    }

    // Result
    protected ResultCode resultCode = ResultCode.Success;  
    
    public ResultCode getResultCode() {
        return resultCode;
    }
    
    protected PeltenorCloudError errorCode = PeltenorCloudError.NoError;
    
    public PeltenorCloudError getErrorCode() {
        return errorCode;
    }
    /**
     * Any result other than Success sets errorCode to UnknownServerError and overwrites a more
     * specific code. The two-argument form keeps a specific code.
     */
    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
        switch (resultCode) {
            case Success:
                errorCode = PeltenorCloudError.NoError;
                break;
            default:
                errorCode = PeltenorCloudError.UnknownServerError;
                break;
        }
    }
    public void setResultCode(ResultCode resultCode, PeltenorCloudError errorCode) {
        this.resultCode = resultCode;
        this.errorCode = errorCode;
    }
    
    /**
     * A string resource id of 0 marks an error that has no message text, so it falls back to the
     * fixed text, as a null code does.
     */
    public String getErrorCodeMessage(Context context) {
    	if (errorCode != null && errorCode.getStringResource() != 0) {
    		return context.getString(errorCode.getStringResource());
    	}
    	else {
    		return "Unknown error";
    	}
    }

    protected String response;
    /**
     * Stamps the receive time on every call. JSON responses are parsed right away so that
     * getReponseJSON can return the cached object; an earlier parsed response is dropped.
     */
    public void setReponse(String data) throws Exception {
    	response = data;
    	jsonResponse = null;
    	setResponseReceived(System.currentTimeMillis());
    	Log.v(LOG_TAG + "." + parcelClassName, response == null ? "null" : response);
    	if (ResponseType.JSON.equals(getResponseType()) && !TextUtils.isEmpty(response)) {
    		getReponseJSON();
    	}
    }
    
    /**
     * Turns the stream into a string with CommonUtils.streamToString and passes it to the string
     * form, so the same timestamp and JSON parsing apply.
     */
    public void setReponse(InputStream is) throws Exception {
        setReponse(CommonUtils.streamToString(is, "\n"));
    }
    
    public String getReponse() {
        return response;
    }

    /**
     * Cache for getReponseJSON. Null means not parsed yet, or that parsing failed.
     */
    protected JSONObject jsonResponse;

    protected Map<String, String> header = new HashMap<String, String>();

    public void addToHeader(String key, String value) {
        header.put(key, value);
    }
    public Map<String, String> getHeader() {
    	return header;
    }
    
    /**
     * A top-level JSON array is wrapped as {"result": [...]} so callers always get an object. If
     * parsing fails the cache stays null, so each later call parses and logs again.
     */
    public JSONObject getReponseJSON() {
        if (jsonResponse == null && !TextUtils.isEmpty(response)) {
            try {
                if (response.startsWith("[")) {
                	JSONArray arr = new JSONArray(response);
                	jsonResponse = new JSONObject();
                	jsonResponse.put("result", arr);
                }
                else {
                	jsonResponse = new JSONObject(response);
                }
            }
            catch (JSONException ex) {
                Log.e(LOG_TAG, "JSON format error", ex);
            }
            catch (Exception ex) {
                Log.e(LOG_TAG, "JSON parsing error", ex);
            }
        }
        return jsonResponse;
    }
    
    
    
    /**
     * Object.clone makes a shallow copy, so params, header, jsonParameters and compressedResponse
     * are shared with the original.
     */
    public Object clone() throws CloneNotSupportedException {
    	return super.clone();
    }

    /**
     * Counts resend attempts. The count survives CopyFromParcel and both serialized forms.
     */
    public void incrementResendCount() {
    	resendCount++;
    }
    
    public int getResendCount() {
    	return resendCount;
    }
    
    
    
    public String getUid() {
    	return uid;
    }
    
    
    
    
    
    
    /**
     * This class has no setter for it; here it is assigned only by copying or deserializing.
     */
    protected boolean fileParcel = false;
    protected String contentType;
    protected String localFilePath;
    protected String remoteFilePath;
    protected long startPosition;
    /**
     * Part of equality and hashing, so two otherwise identical requests with different tags are
     * distinct.
     */
    protected String userTag;
    
    public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public String getRemoteFilePath() {
		return remoteFilePath;
	}

	public void setRemoteFilePath(String remoteFilePath) {
		this.remoteFilePath = remoteFilePath;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(long startPosition) {
		this.startPosition = startPosition;
	}
	
	public boolean isFileParcel() {
		return fileParcel;
	}
	
	public String getUserTag() {
		return userTag;
	}

	public void setUserTag(String userTag) {
		this.userTag = userTag;
	}
	
    

    // Parcelable
    
    public static final Parcelable.Creator<RequestParcel> CREATOR = new Parcelable.Creator<RequestParcel>() {
		// Always builds the base class. CreateParcelAs can then rebuild the result as the recorded
		// subclass.
		public RequestParcel createFromParcel(Parcel in) {
		    return new RequestParcel(in);
		}
	
		public RequestParcel[] newArray(int size) {
		    return new RequestParcel[size];
		}
	    };

    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them, so any new field must take
     * the same position in both. The response text is not in the parcel: it arrives only as
     * compressedResponse bytes, and the decomress hook at the end is where a subclass can turn
     * them back into text. An out-of-range ordinal or bad JSON stops reading, logs, and leaves the
     * remaining fields at their defaults.
     */
    public RequestParcel(Parcel in) {
    	try {
	    	
	    	resendCount = in.readInt();
	    	uid = in.readString();
	    	
	    	parcelClassName = in.readString();
	    	parcelFullClassName = in.readString();
    	
			domainType = RequestParcel.DomainType.values()[in.readInt()];
			type = RequestParcel.Type.values()[in.readInt()];
			paramsType = RequestParcel.ParamsType.values()[in.readInt()];
			responseType = RequestParcel.ResponseType.values()[in.readInt()];
			
			operation = in.readString();
			application = in.readString();
			
			priority = RequestParcel.Priority.values()[in.readInt()];
			noConnectionReaction = RequestParcel.NoConnectionReaction.values()[in.readInt()];	                        

			params.clear();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
			    String key = in.readString();
			    String value = in.readString();
			    params.put(key, value);
			}

			resultCode = RequestParcel.ResultCode.values()[in.readInt()];

			int responseSize = in.readInt();
			response = null;
			// A length of 0 marks "no bytes", so an empty array written by writeToParcel reads
			// back as null.
			if (responseSize == 0) {
				compressedResponse = null;
			}
			else {
				compressedResponse = new byte[responseSize];
				in.readByteArray(compressedResponse);
			}
			errorCode = PeltenorCloudError.values()[in.readInt()];
			
			String json = in.readString();
			// writeToParcel writes null when there are no JSON parameters. Both null and empty
			// leave jsonParameters unset.
			if (json != null && json.length() > 0) {
				jsonParameters = new JSONObject(json);
			}
			jsonResponse = null;
			
            fileParcel = in.readInt() > 0;
            contentType = in.readString();
            localFilePath = in.readString();
            remoteFilePath = in.readString();
            startPosition = in.readLong();
            userTag = in.readString();

            responseReceived = in.readLong();
            affectedParcels = in.readString();
			
			header.clear();
			count = in.readInt();
			for (int i = 0; i < count; i++) {
			    String key = in.readString();
			    String value = in.readString();
			    header.put(key, value);
			}
			
			decomress();

            
		}
		catch (JSONException ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "RequestParcel(Parcel)", ex);
        }
		catch (Exception ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "RequestParcel(Parcel)", ex);
        }
    }
    
    /**
     * Parses the toString format by splitting on DIVIDER and consuming tokens in toString's order.
     * index advances by one per field and by two per map entry. Text fields go through fromText
     * because toString prints a null reference as "null". Example: for params {a=1}, the tokens
     * after noConnectionReaction are "1", "a", "1". A bad number or too few tokens stops parsing,
     * logs, and leaves later fields at their defaults.
     */
    public RequestParcel(String inStr) {
    	try {
    		int index = 0;
	    	// '|' is a regex metacharacter, so it is escaped. split also drops the trailing empty
	    	// token left by the final DIVIDER that toString writes.
	    	String [] in = inStr.split("\\" + DIVIDER);
	    	
	    	resendCount = Integer.parseInt(in[index++]);
	    	uid = in[index++];
	    	
	    	parcelClassName = in[index++];
	    	parcelFullClassName = in[index++];
    	
			domainType = RequestParcel.DomainType.values()[Integer.parseInt(in[index++])];
			type = RequestParcel.Type.values()[Integer.parseInt(in[index++])];
			paramsType = RequestParcel.ParamsType.values()[Integer.parseInt(in[index++])];
			responseType = RequestParcel.ResponseType.values()[Integer.parseInt(in[index++])];
			
			operation = in[index++];
			application = in[index++];
			
			priority = RequestParcel.Priority.values()[Integer.parseInt(in[index++])];
			noConnectionReaction = RequestParcel.NoConnectionReaction.values()[Integer.parseInt(in[index++])];	                        

			params.clear();
			int count = Integer.parseInt(in[index++]);
			for (int i = 0; i < count; i++) {
			    String key = in[index++];
			    String value = in[index++];
			    params.put(key, value);
			}

			resultCode = RequestParcel.ResultCode.values()[Integer.parseInt(in[index++])];
			response = fromText(in[index++]);
			errorCode = PeltenorCloudError.values()[Integer.parseInt(in[index++])];
			
			String json = in[index++];
			// toString writes "" when there are no JSON parameters, and this check skips it.
			if (json != null && json.length() > 0) {
				jsonParameters = new JSONObject(json);
			}
			jsonResponse = null;
			
            fileParcel = Integer.parseInt(in[index++]) > 0;
            contentType = fromText(in[index++]);
            localFilePath = fromText(in[index++]);
            remoteFilePath = fromText(in[index++]);
            startPosition = Long.parseLong(in[index++]);
            userTag = fromText(in[index++]);

            responseReceived = Long.parseLong(in[index++]);
            affectedParcels = fromText(in[index++]);
			
			header.clear();
			count = Integer.parseInt(in[index++]);
			for (int i = 0; i < count; i++) {
			    String key = in[index++];
			    String value = in[index++];
			    header.put(key, value);
			}            
		}
		catch (JSONException ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "RequestParcel(Parcel)", ex);
        }
		catch (Exception ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "RequestParcel(Parcel)", ex);
        }
    }
    
    /**
     * The string form writes a null field as "null", which reads back as null.
     */
    private static String fromText(String value) {
    	return "null".equals(value) ? null : value;
    }
    
    public boolean isCompressed() {
    	if (compressedResponse != null) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Holds the response in whatever form a subclass's comress produces. The Parcel form carries
     * only these bytes, never the response text.
     */
    protected byte[] compressedResponse;
    
	public long getResponseReceived() {
		return responseReceived;
	}

	public void setResponseReceived(long responseReceived) {
		this.responseReceived = responseReceived;
	}

	public byte[] getCompressedResponse() {
		return compressedResponse;
	}

	public void setCompressedResponse(byte[] compressedResponse) {
		this.compressedResponse = compressedResponse;
	}

	protected long responseReceived;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	try {
    		// Lets a subclass fill compressedResponse before it is written. The base hook does
    		// nothing, so in the base class compressedResponse stays as it was.
    		if (!isCompressed()) {
    			comress();
    		}

    		dest.writeInt(resendCount);
    		dest.writeString(uid);
    		
    		dest.writeString(parcelClassName);
    		dest.writeString(parcelFullClassName);
    		dest.writeInt(domainType.ordinal());
    		dest.writeInt(type.ordinal());
    		dest.writeInt(paramsType.ordinal());
	        dest.writeInt(responseType.ordinal());
    	
	        dest.writeString(operation);
	        dest.writeString(application);
	        
	        dest.writeInt(priority.ordinal());
	        dest.writeInt(noConnectionReaction.ordinal());
	                        
	        dest.writeInt(params.size());
	        for (String key : params.keySet()) {
	            dest.writeString(key);
	            dest.writeString(params.get(key));
	        }

	        dest.writeInt(resultCode.ordinal());
	        
	        // The length goes first so the reader can size its array, and 0 stands for null.
	        dest.writeInt(compressedResponse == null ? 0 : compressedResponse.length);
	        if (compressedResponse != null) {
	        	dest.writeByteArray(compressedResponse);
	        }
	        
	        dest.writeInt(errorCode.ordinal());
	
	        dest.writeString(jsonParameters != null ? jsonParameters.toString() : null);
	        
            dest.writeInt(fileParcel ? 1 : 0);
            dest.writeString(contentType);
            dest.writeString(localFilePath);
            dest.writeString(remoteFilePath);
            dest.writeLong(startPosition);
            dest.writeString(userTag);

            dest.writeLong(responseReceived);
            // Uses the getter, so writing has the side effect of filling an empty affectedParcels
            // from getAffectedParcelsStatic.
            dest.writeString(getAffectedParcels());

            dest.writeInt(header.size());
            for (String key : header.keySet()) {
                dest.writeString(key);
                dest.writeString(header.get(key));
            }
		}
        catch (Exception ex) {
            Log.d(LOG_TAG + "." + parcelClassName, "writeToParcel(Parcel)", ex);
        }
    }
    
    /**
     * Produces the format the String constructor parses. A compressed response is decompressed
     * first so that response can be written as text, then compressed again so the object's
     * compressed state is restored before returning. Null text fields print as "null", which
     * fromText maps back to null.
     */
    public String toString() {
    	StringBuilder dest = new StringBuilder();
    	
    	boolean wasComressed = isCompressed();
    	if (wasComressed) {
    		decomress();
    	}

		dest.append(resendCount).append(DIVIDER);
		dest.append(uid).append(DIVIDER);
		
		dest.append(parcelClassName).append(DIVIDER);
		dest.append(parcelFullClassName).append(DIVIDER);
		dest.append(domainType.ordinal()).append(DIVIDER);
		dest.append(type.ordinal()).append(DIVIDER);
		dest.append(paramsType.ordinal()).append(DIVIDER);
        dest.append(responseType.ordinal()).append(DIVIDER);
	
        dest.append(operation).append(DIVIDER);
        dest.append(application).append(DIVIDER);
        
        dest.append(priority.ordinal()).append(DIVIDER);
        dest.append(noConnectionReaction.ordinal()).append(DIVIDER);
                        
        dest.append(params.size()).append(DIVIDER);
        for (String key : params.keySet()) {
            dest.append(key).append(DIVIDER);
            dest.append(params.get(key)).append(DIVIDER);
        }

        dest.append(resultCode.ordinal()).append(DIVIDER);
        dest.append(response).append(DIVIDER);
        dest.append(errorCode.ordinal()).append(DIVIDER);

        dest.append(jsonParameters != null ? jsonParameters.toString() : "").append(DIVIDER);
        
        dest.append(fileParcel ? 1 : 0).append(DIVIDER);
        dest.append(contentType).append(DIVIDER);
        dest.append(localFilePath).append(DIVIDER);
        dest.append(remoteFilePath).append(DIVIDER);
        dest.append(startPosition).append(DIVIDER);
        dest.append(userTag).append(DIVIDER);

		dest.append(responseReceived).append(DIVIDER);
        dest.append(affectedParcels).append(DIVIDER);
        
        // The header goes last, in the order the String constructor reads it.
        dest.append(header.size()).append(DIVIDER);
        for (String key : header.keySet()) {
            dest.append(key).append(DIVIDER);
            dest.append(header.get(key)).append(DIVIDER);
        }

        if (wasComressed) {
        	comress();
        }
    	return dest.toString();
    }
    
    // Hooks for subclasses; no compression by default.
    public void comress() {
    	
    }
    
    /**
     * Called at the end of the Parcel constructor and before toString writes response. An override
     * here is therefore where compressedResponse becomes response again.
     */
    public void decomress() {
    	
    }
    
    
    
    
    
    
    protected String affectedParcels;

    /**
     * Subclasses override this to supply a fixed value; the base class returns an empty string.
     */
    protected String getAffectedParcelsStatic() {
		return "";
	}
    
    /**
     * Fills affectedParcels lazily from the static hook. The base hook returns "", so in the base
     * class the field stays empty and the hook is called again on every call.
     */
    public String getAffectedParcels() {
    	if (TextUtils.isEmpty(affectedParcels)) {
    		affectedParcels = getAffectedParcelsStatic();
    	}
    	return affectedParcels;
	}

	/**
	 * Post, Put and Delete require AppAuth, and Get requires none.
	 */
	public IServerAuthLevel.AuthLevel getAuthLevel() {
    	if (Type.Post.equals(getType()) || Type.Put.equals(getType()) || Type.Delete.equals(getType())) {
    		return IServerAuthLevel.AuthLevel.AppAuth;
    	}
    	else {
    		return IServerAuthLevel.AuthLevel.None;
    	}
    }    
}
