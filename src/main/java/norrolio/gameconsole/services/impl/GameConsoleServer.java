/*
 * Client for a game console back end. Each server call packs its arguments into a Hashtable and
 * sends it through SendCommand, either as a JSON POST body or as a GET with parameters, over http
 * or https, then turns the reply into a model object. Login and Register store the returned token
 * in a static field shared by all instances. Later account and purchase calls refuse to run until
 * that token is set, and pass it as the MoCookie cookie. Replies marked as JSON are unwrapped to
 * their 'd' member, and JsonDecodeObject turns nested org.json values into Hashtables and
 * ArrayLists. Transport, status and parse failures are logged and come back as null or false
 * rather than as exceptions.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;

import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import norrolio.common.utils.IHttpClientFactory;
import norrolio.common.utils.StreamUtils;
import norrolio.gameconsole.core.models.AccountBillingDetails;
import norrolio.gameconsole.core.models.AccountOperationResult;
import norrolio.gameconsole.core.models.BaseUserIdentifier;
import norrolio.gameconsole.core.models.BillingState;
import norrolio.gameconsole.core.models.ClassicUserIdentifier;
import norrolio.gameconsole.core.models.LocaleInfo;
import norrolio.gameconsole.core.models.LoginRes;
import norrolio.gameconsole.core.models.NetworkUserIdentifier;
import norrolio.gameconsole.core.models.PurchasePlan;
import norrolio.gameconsole.services.IGameConsoleServer;
import norrolio.gameconsole.services.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalrodex.common.utils.HttpUtils;

import roboguice.util.Ln;

public class GameConsoleServer implements IGameConsoleServer {
	public static final String PLAN_TYPE__ALL_YOU_CAN_EAT = "ALL_YOU_CAN_EAT";
	/**
	 * Sent as the string "-1" in the appID parameter of getPurchasePlans.
	 */
	public static final int APP_ID__ALL_YOU_CAN_EAT = -1;
	private final static String KEY_CHANNEL_ID = "channelID";
	private final static String KEY_APP_ID = "appID";
	
	private final static String KEY_PLAN_TYPE = "PlanType";
	private final static String KEY_LOCALE = "locale";
	private final static String KEY_PLAN_ID = "planID";
	/**
	 * Name of the member that wraps the payload in JSON replies; handleResultStream returns only
	 * its value.
	 */
	private final static String KEY_DATA = "d";
	
	private final static String KEY_TRANSACTION_ID = "transactionID";
	private final static String KEY_USER_ID = "userID";
	private final static String KEY_USERNAME = "username";
	private final static String KEY_PASSWORD = "password";
	private final static String KEY_USER_ID_UNREGISTER = "userId";
	/**
	 * The whole NetworkUserIdentifier is put under this key, so Gson serialises all of its fields
	 * into the request body.
	 */
	private final static String KEY_SUBSCRIBER_ID = "networkDetails";
	private final static String KEY_BILLING_DETAILS= "billingDetails";
	private final static String KEY_IS_IN_PLAN_PLAN_TYPE = "planType";
	
	/**
	 * Socket read timeout and connect timeout in milliseconds, set on the client for POST requests
	 * in HttpPostData_intenral.
	 */
	private static final int DATA_TIMEOUT = 10000;
	private static final int CONNECTION_TIMEOUT = 5000;
	
	/**
	 * Static, so the token from one login is shared by every instance in the process; null means
	 * not logged in, and isLoggedIn tests only this.
	 */
	private static String mAuthenticationToken = null;
	
	private static final String LOGIN_COOKIE_NAME = "MoCookie";
	
	private static final String COMMAND_LOGGING = "LoggingService/WriteToLog"; 
	
	private static final String COMMAND_LOGIN = "AccountService/json/Login";
	private static final String COMMAND_GET_LATEST_EULA = "ShoppingService/json/GetLatestEULA";
	private static final String COMMAND_PURCHASE = "ShoppingService/json/Purchase";
	private static final String COMMAND_GET_OFFERING = "ShoppingService/json/GetOffering";
	private static final String COMMAND_REGISTER = "AccountService/json/RegisterNetworkIdentity";
	private static final String COMMAND_LOGIN_WITH_NETWORK_ID = "AccountService/json/LoginWithNetworkId";
	private static final String COMMAND_ASSOCIATE_BILLING_IDENTITY = "AccountService/json/AssociateBillingIdentity";
	private static final String COMMAND_COMPLETE_WITHOUT_BILLING = "ShoppingService/json/CompleteWithoutBilling";
	private static final String COMMAND_GET_USER_SIGNED_EULA = "ShoppingService/json/GetUserSignedEULA";
	private static final String COMMAND_IS_IN_PLAN_OF_TYPE = "ShoppingService/json/IsInPlanOfType";
	private static final String COMMAND_ADD_NETWORK_IDENTITY = "AccountService/json/AddNetworkIdentity";
	private static final String COMMAND_UNREGISTER = "ManagementService/json/DeleteAccount";
	

	private Context mContext;
	/**
	 * Static, so each constructor call overwrites the addresses for all instances, and they are
	 * read on every request.
	 */
	private static String mServerUrl;
	private static String mServerAddress;
	private static String mSecuredServerAddress;

	private IHttpClientFactory mHttpClientFactory;
	
	@Inject
	public GameConsoleServer(Context ctx,
			IHttpClientFactory httpClientFactory) throws Exception {
		mContext = ctx;
		mHttpClientFactory = httpClientFactory;
		
		// LoadServerAddress must run before the check, which rejects construction when any of the
		// three values is null.
		LoadServerAddress();
		if (mSecuredServerAddress == null || mServerAddress == null || mServerUrl == null) {
			throw new Exception("Could not load server configuration - one of the paramerters are missing");
		}
	}

	@Override
	public LoginRes Login(ClassicUserIdentifier userIdentifier) {
		if (userIdentifier == null) {
			Ln.e("When attemptiong a login using ClassicUserIdentifier it cannot be null");
			throw new InvalidParameterException("user identifier is null");
		}
		
		Ln.d("Logging in with username = %s", userIdentifier.Username);
		
		// Hashtable refuses null values, so a null Username or Password throws
		// NullPointerException here before any request is made.
		Hashtable<String, Object> loginParams = new Hashtable<String, Object>();
		loginParams.put(KEY_USERNAME, userIdentifier.Username);
		loginParams.put(KEY_PASSWORD, userIdentifier.Password);

		// POST over https with the 'd' member unwrapped; no cookie is sent because no token exists
		// yet.
		Object loginResults = SendCommand(COMMAND_LOGIN, loginParams, true, true, true);
		return handleLoginResult(loginResults, userIdentifier);
	}

	@Override
	public LoginRes Login(NetworkUserIdentifier userIdentifier) {
		if (userIdentifier == null) {
			Ln.e("When attemptiong a login using NetworkUserIdentifier, it cannot be null");
			throw new InvalidParameterException("user identifier is null");
		}
		
		Ln.d("Logging in with id %s", userIdentifier.SusbriberId);
		
		Hashtable<String, Object> loginParams = new Hashtable<String, Object>();
		loginParams.put(KEY_SUBSCRIBER_ID, userIdentifier);
		
		Object loginResults = SendCommand(COMMAND_LOGIN_WITH_NETWORK_ID, loginParams, true, true, true);
		return handleLoginResult(loginResults, userIdentifier);
	}

	/**
	 * Shared by both Login overloads: the unwrapped 'd' value is turned back into JSON text by
	 * toString and parsed by Gson into LoginRes.
	 */
	private LoginRes handleLoginResult(Object loginResults, BaseUserIdentifier userIdentifier) {
		LoginRes res;
		if (loginResults == null) {
			Ln.e("could not login to server - login request (sendCommand) returned null");
			res = null;
		} else {
			try {
				Gson gson = new Gson();
				res = gson.fromJson(loginResults.toString(), LoginRes.class);
				
				// The token is stored before it is checked, so a reply without a Token clears any
				// earlier token and leaves the client logged out; a parse failure leaves the
				// earlier token in place.
				mAuthenticationToken = res.Token;
				
				if (mAuthenticationToken == null) {
					Ln.w("could not login to server - invalid data received from server");
					res = null;
				} else {
					// On success the caller's identifier is updated in place with the user id from
					// the server.
					userIdentifier.UserId = res.UserId;
					Ln.d("Login completed - userId = %d", res.UserId);
				}
			} catch (JsonParseException e) {
				Ln.e("could not login to server - invalid data received from server");
				res = null;
			}
		}
		
		return res;
	}

	@Override
	public void unregister(long userId) {
		Ln.d("unregister called with userId = %d", userId);
		
		// Checked first because the token is put into a Hashtable below, which cannot hold null.
		if (!isLoggedIn()) {
			Ln.e("unregister called before login was called. aborting");
			return;
		}

		Hashtable<String, Object> completeParams = new Hashtable<String, Object>();
		completeParams.put(KEY_USER_ID_UNREGISTER, userId);
		
		Hashtable<String, String> loginDetails = new Hashtable<String,String>(); 
		loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);

		// the result is ignored
		SendCommand(COMMAND_UNREGISTER, completeParams, true, loginDetails, true, true);		
	}	
	
	@Override
	public AccountOperationResult Register(NetworkUserIdentifier userIdentifier) {
		Ln.d("Registering using network id %s", userIdentifier.SusbriberId);
		
		Hashtable<String, Object> loginParams = new Hashtable<String, Object>();
		loginParams.put(KEY_SUBSCRIBER_ID, userIdentifier);

		// Sent without a cookie, like a login, since this call is what produces the token.
		Object results = SendCommand(COMMAND_REGISTER, loginParams, true, true, true);
		
		AccountOperationResult rv;
		if (results == null) {
			Ln.e("could not register to server - got null from server or no response");
			rv = null;
		} else {
			try {
				Gson gson = new Gson();
				rv = gson.fromJson(results.toString(), AccountOperationResult.class);
				// A reply without a LoginResult, or with a UserId of -1, counts as a failed
				// registration and leaves the token unchanged.
				if (rv == null || rv.LoginResult == null || rv.LoginResult.UserId == -1) {
					if (Ln.isVerboseEnabled()) {
						Ln.v("could not register to server - invalid result data received %s", rv);
					} else {
						Ln.e("could not register to server - invalid result data received");
					}
					
					rv = null;
				} else {
					// Success writes the id back into the caller's identifier and replaces the
					// shared token, so later calls run as the new account.
					userIdentifier.UserId = rv.LoginResult.UserId;
					mAuthenticationToken = rv.LoginResult.Token;
					Ln.d("Registering using network id completed succesfully - userId = %d", userIdentifier.UserId);
				}
			} catch(JsonParseException e) {
				if (Ln.isVerboseEnabled()) {
					Ln.v(e, "invalid json data received while attempting Registeration %s", results.toString());
				} else {
					Ln.e(e, "invalid json data received while attempting Registeration");
				}
				rv = null;
			}
		}

		return rv;
	}

	@Override
	public AccountOperationResult AssociateNetworkIdentity(NetworkUserIdentifier userIdentifier) {
		if (!isLoggedIn()) {
			Ln.e("AssociateNetworkIdentity called before login was called. aborting");
			return null;
		}
		
		Ln.d("AssociateNetworkIdentity called with UserId = %d", userIdentifier.UserId);
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put(KEY_SUBSCRIBER_ID, userIdentifier);
		
		Hashtable<String, String> loginDetails = new Hashtable<String,String>();
		loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);

		// Unlike Register, this attaches the identity to the account behind the current token and
		// leaves both the user id and the token untouched.
		Object results = SendCommand(COMMAND_ADD_NETWORK_IDENTITY, params, true, loginDetails, true, true);
		
		AccountOperationResult rv;
		if (results == null) {
			Ln.e("could not associate network details - got null from server or no response");
			rv = null;
		} else {
			try {
				Gson gson = new Gson();
				rv = gson.fromJson(results.toString(), AccountOperationResult.class);
				
				if (rv == null) {
					if (Ln.isVerboseEnabled()) {
						Ln.v("could not associate network detail - invalid result data received %s", rv);
					} else {
						Ln.e("could not associate network detail - invalid result data received");
					}
					
					rv = null;
				} else {
					Ln.d("AssociateNetworkIdentity ended with code = %s", rv.Code.toString());
				}
			} catch(JsonParseException e) {
				if (Ln.isVerboseEnabled()) {
					Ln.v(e, "invalid json data received %s", results.toString());
				} else {
					Ln.e(e,"invalid json data received");
				}
				rv = null;
			}
		}

		return rv;		
	}
	
	@Override
	public AccountOperationResult AssociateBillingIdentity(AccountBillingDetails billingDetails) {
		Ln.d("AssociateBillingIdentity called with UserId = %d, BillingData = %s", billingDetails.UserId, billingDetails.BillingId);
		
		if (!isLoggedIn()) {
			Ln.e("AssociateBillingIdentity called before login was called. aborting");
			return null;
		}
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put(KEY_BILLING_DETAILS, billingDetails);	
		
		Hashtable<String, String> loginDetails = new Hashtable<String,String>(); 
		loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);
		
		// https POST with the token cookie; the reply's 'd' member is parsed into
		// AccountOperationResult, whose Code is logged.
		Object results = SendCommand(COMMAND_ASSOCIATE_BILLING_IDENTITY, params, true, loginDetails, true, true);
		
		AccountOperationResult rv;
		if (results == null) {
			Ln.e("could not associate billing details - got null from server or no response");
			rv = null;
		} else {
			Ln.d("Recieved Action Operation data %s", results.toString());
			
			try {
				Gson gson = new Gson();
				rv = gson.fromJson(results.toString(), AccountOperationResult.class);
				
				if (rv == null) {
					if (Ln.isVerboseEnabled()) {
						Ln.v("could not associate billing deailts - invalid result data received %s", rv);
					} else {
						Ln.e("could not associate billing deailts - invalid result data received");
					}
					
					rv = null;
				} else {
					Ln.d("AssociateBillingIdentity ended with code = %s", rv.Code.toString());
				}
			} catch(JsonParseException e) {
				Ln.v("invalid json data received %s", results.toString());
				Ln.v("invalid json data received.");
				rv = null;
			}
		}

		return rv;
	}
	
	@Override
	public String getLatestEULA(LocaleInfo localeInfo, long planId) {
		Ln.d("getLatestEULA called with local = %s and planId = %d", localeInfo.Locale, planId);
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		// A planId of -1 leaves planID out of the request. For example, planId -1 sends only
		// locale, while planId 7 sends planID=7 and locale.
		if (planId != -1) {
			params.put(KEY_PLAN_ID, planId);
		} 
		params.put(KEY_LOCALE, localeInfo.Locale);

		// the response is used as is, without unwrapping the 'd' member
		Object results = SendCommand(COMMAND_GET_LATEST_EULA, params, false, false, false);
		
		String rv;
		if (results == null) {
			Ln.v("could not retrieve the latest EULA - got null from server or no response");
			rv = null;
		} else {
			rv = String.valueOf(results);
			if (rv == null) {
				if (Ln.isVerboseEnabled()) {
					Ln.v("could not retrieve the latest EULA -- invalid result data received %s", rv);
				} else {
					Ln.e("could not retrieve the latest EULA -- invalid result data received");
				}
				
				rv = null;
			}
		}
		
		return rv;
	}
	
	@Override
	public String getUserSignedEULA(LocaleInfo localeInfo, long userId, long planId) {
		Ln.d("getUserSignedEULA called with local = %s and planId = %d", localeInfo.Locale, planId);
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		if (planId != -1) {
			params.put(KEY_PLAN_ID, planId);
		} 
		params.put(KEY_USER_ID, userId);
		params.put(KEY_LOCALE, localeInfo.Locale);
		
		String rv;
		Hashtable<String, String> loginDetails = new Hashtable<String,String>();
		// The token is tested directly here instead of through isLoggedIn, and the request is a
		// GET over https whose raw body becomes the result.
		if (mAuthenticationToken != null) {
			loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);

			// the response is used as is, without unwrapping the 'd' member
			Object results = SendCommand(COMMAND_GET_USER_SIGNED_EULA, params, false, loginDetails, true, false);
			if (results == null) {
				Ln.e("could not retrieve user signed EULA - got null from server or no response");
				rv = null;
			} else {
				rv = String.valueOf(results);
				if (rv == null) {
					Ln.v("could not retrieve user signed EULA -- invalid result data received %s", rv);
					Ln.e("could not retrieve user signed EULA -- invalid result data received");
					
					rv = null;
				}
			}
		} else {
			Ln.w("attempted to retrieve user signed EULA with invalid credentials - aborting");
			rv = null;
		}
		

		return rv;
	}

	@Override
	public BillingState Purchase(long userId, long planId) {
		Ln.d("Purchase called with planId = %d", planId);
		
		if (!isLoggedIn()) {
			Ln.e("Purchase called before login was called. aborting");
			return null;
		}
		
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put(KEY_PLAN_ID, planId);
		params.put(KEY_USER_ID, userId);
		
		Hashtable<String, String> loginDetails = new Hashtable<String,String>(); 
		loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);
		
		Object results = SendCommand(COMMAND_PURCHASE, params, true, loginDetails, true, true);
		
		BillingState state;
		if (results == null) {
			Ln.e("could not associate billing details - got null from server or no response");
			state = null;
		} else {
			try {
				@SuppressWarnings("unchecked")
				Hashtable<String, Object> temp = (Hashtable<String, Object>) JsonDecodeObject(results);
				state = BillingState.fromKeyValue(temp);
				
				if (state == null) {
					Ln.v("could not associate billing deailts- invalid result data received %s", state);
					Ln.e("could not associate billing deailts- invalid result data received");
					state = null;
				} else {
					Ln.d("Purchase ended with code %s", state.State.toString());
				}
			} catch(JsonParseException e) {
				Ln.e(e,"invalid json data received.");
				Ln.v(e,"invalid json data received %s", results.toString());
				state = null;
			}
		}
		
		return state;
	}

	@Override
	public boolean completeWithoutPayment(long transactionId) {
		Ln.d("completeWithoutPayment called with transactionId = %d", transactionId);
		
		if (!isLoggedIn()) {
			Ln.e("completeWithoutPayment called before login was called. aborting");
			return false;
		} 
		
		Hashtable<String, Object> completeParams = new Hashtable<String, Object>();
		completeParams.put(KEY_TRANSACTION_ID, transactionId);
		
		Hashtable<String, String> loginDetails = new Hashtable<String,String>(); 
		loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);
		
		Object result = SendCommand(COMMAND_COMPLETE_WITHOUT_BILLING, completeParams, true, loginDetails, true, true);
		
		boolean rv;
		if (result == null) {
			Ln.e("could not perfrom completeWithoutPayment - null returned - expected boolean");
			rv = false;
		} else {
			// The 'd' member is expected to be a JSON boolean, which org.json hands back as a
			// Boolean.
			rv = (Boolean)result;
			Ln.d("completeWithoutPayment ended with %s", Boolean.toString(rv));
		}
		
		return rv;
	}
	
	private boolean isLoggedIn() {
		return mAuthenticationToken != null;
	}

	@Override
	public boolean isInPlan(long userId, PurchasePlan.PlanTypes planType) {
		Ln.d("isInPlan called with userId = %d, planType = %s", userId, planType.toString());
		
		if (!isLoggedIn()) {
			Ln.e("isInPlan called before login was called. aborting");
			return false;
		} 
		
		Hashtable<String, Object> isInPlanParams = new Hashtable<String, Object>();
		isInPlanParams.put(KEY_IS_IN_PLAN_PLAN_TYPE, planType.toString());
		isInPlanParams.put(KEY_USER_ID, userId);
		
		Hashtable<String, String> loginDetails = new Hashtable<String,String>(); 
		loginDetails.put(LOGIN_COOKIE_NAME, mAuthenticationToken);
			
		// GET over https with the token cookie; as in completeWithoutPayment, a null reply is
		// reported as false.
		Object isInPlanResults = SendCommand(COMMAND_IS_IN_PLAN_OF_TYPE, isInPlanParams, false, loginDetails, true, true);
		
		boolean rv;
		if (isInPlanResults == null) {
			rv = false;
		} else {
			rv = (Boolean)isInPlanResults;
			
			Ln.d("isInPlan exit with result = %s", Boolean.toString(rv));
		}
		
		return rv;
	}

	@Override
	public List<PurchasePlan> getPurchasePlans(long channelId, LocaleInfo localeInfo) {
		Ln.d("getPurchasePlans called with channelId = %d, localeInfo = %s", channelId, localeInfo.toString());
		
		Hashtable<String, Object> getAvailablePlansParams = new Hashtable<String, Object>(); 	
		// channelID and appID go out as strings, and the plan type is fixed to ALL_YOU_CAN_EAT.
		getAvailablePlansParams.put(KEY_CHANNEL_ID, Long.toString(channelId));
		getAvailablePlansParams.put(KEY_PLAN_TYPE, PLAN_TYPE__ALL_YOU_CAN_EAT);
		getAvailablePlansParams.put(KEY_LOCALE, localeInfo.Locale);
		getAvailablePlansParams.put(KEY_APP_ID, Integer.toString(APP_ID__ALL_YOU_CAN_EAT));
		
		// Unsecured GET with no cookie, so it works before login. A null reply passes through
		// JsonDecodeObject unchanged and reaches the null branch below.
		Object temp = SendCommand(COMMAND_GET_OFFERING, getAvailablePlansParams, false, false, true);
		@SuppressWarnings("unchecked")
		List<Hashtable<String, Object>> plans = (ArrayList<Hashtable<String, Object>>)JsonDecodeObject(temp);
		
		List<PurchasePlan> result;
		if (plans == null) {
			Ln.e("unable to load purchase plans -- got null from server or no response");
			result = null;
		} else {
			result = new ArrayList<PurchasePlan>();
			
			// Each element of the 'd' array becomes one PurchasePlan in server order; an empty
			// array gives an empty list, not null.
			for (int i = 0; i < plans.size(); i++) {
				Hashtable<String, Object> currentPlan = plans.get(i);
				
				PurchasePlan newPlan = PurchasePlan.fromKeyValue(currentPlan);
				result.add(newPlan);
			}
			
			Ln.d("getPurchasePlans ended with %d plans", result.size());
		}
		
		return result;
	}

	 /**
	  * Cookie-less form, used by login, register and the public lookups.
	  */
	 private Object SendCommand(String command, Hashtable<String, Object> parameters, Boolean isPost, Boolean isSecured, boolean isJson) {
		 return SendCommand(command, parameters, isPost, null, isSecured, isJson);
	 }

	 /**
	  * The request path is the base url followed by the command on the chosen host. For example,
	  * ShoppingService/json/Purchase with isSecured true goes to the https address.
	  */
	 private Object SendCommand(String command, Hashtable<String, Object> parameters, Boolean isPost, Hashtable<String, String> cookies, Boolean isSecured, boolean isJson) {
		 String serverAddress = getServerAddress(isSecured);
		 
		 InputStream resultStream;
		 if (isPost) {
			 resultStream = HttpPostData(serverAddress, mServerUrl + command,  parameters, cookies);
		 } else {
			 resultStream = HttpGetData(serverAddress, mServerUrl + command, parameters, cookies);
		 }
		 
		 return (resultStream == null) ? null : handleResultStream(resultStream, isJson);
	 }

	
	/**
	 * Reads the whole body into a String. With isJson false that string is the result. Otherwise
	 * the body must be a JSON object, and its 'd' value is returned, whether object, array,
	 * boolean, number or string.
	 */
	private Object handleResultStream(InputStream resultStream, boolean isJson) {
		Object output;
		
		if (resultStream == null) {
			output = null;
		} else {
			String content = StreamUtils.readToEnd(resultStream);
			output = content;
			
			if (isJson) {
				try {
					JSONObject jobj = new JSONObject(content);
					// org.json's get throws JSONException when 'd' is absent, so a missing member
					// ends in the catch below and yields null.
					Object rv = jobj.get(KEY_DATA);
		
					if (rv == null) {
						Ln.e("could read request for server - '%s' member is missing or empty", KEY_DATA);
						output = null;
					} else {
						output = rv;
					}
				} catch (JSONException e) {
					if (Ln.isVerboseEnabled()) {
						Ln.v(e, "invalid json data received %s", output);
					} else {
						Ln.e(e, "invalid json data received");
					}
					
					output = null;
				}
			} 
		}
		
		return output;
	}


	private String getServerAddress(Boolean isSecured) {
		return isSecured ? mSecuredServerAddress : mServerAddress;
	}
	
	 /**
	  * Recursively converts org.json values: each JSONArray becomes an ArrayList and each
	  * JSONObject becomes a Hashtable of converted values, while scalars and null pass through
	  * unchanged. An exception anywhere inside a container makes that container null. Because
	  * Hashtable rejects null values, a nested object that fails makes the enclosing put throw, so
	  * the enclosing object becomes null too.
	  */
	 private static Object JsonDecodeObject(Object input) {
		 Object output = null;
		
		 if (input instanceof JSONArray) {
			 ArrayList<Object> list = new ArrayList<Object>();
			 output = list;
			 
			 try {
				 JSONArray jarray = (JSONArray)input;
				 
				 for (int i=0; i< jarray.length(); i++) {
					 list.add(JsonDecodeObject(jarray.get(i)));				 
				 }
			 }
			 catch (Exception e) {
				 output = null;
			 }
		
		 }
		 else if (input instanceof JSONObject) {
			 Hashtable<String, Object> values = new Hashtable<String, Object>(); 
			 output = null;
			 JSONObject inputDict = (JSONObject)input;
			 
			 try {
				 Iterator<?> iter = inputDict.keys();
				 
				 while (iter.hasNext()) {
					 String key = (String) iter.next();
					 Object value = inputDict.get(key);
					 
					 values.put(key, JsonDecodeObject(value));
				 }
				 
				 output = values;
			 }
			 catch (Exception e) {
				 output = null;
			 }
			
		 } else {
			 output = input;
		 }
		 
		 return output;
	 }
	 
	 /**
	  * Both addresses use one hostname resource and differ only in scheme; mServerUrl is the path
	  * prefix placed between host and command.
	  */
	 private void LoadServerAddress() {
		 mServerUrl = mContext.getString(R.string.game_console_base_url);
		 String hostname = mContext.getString(R.string.game_console_hostname);
		 
		 mServerAddress = "http://" + hostname;
		 mSecuredServerAddress = "https://" + hostname;
	 }
	 
	 
	 private InputStream HttpGetData(String host, String url, Hashtable<String, Object> params, Hashtable<String, String> cookies) {
		InputStream stream = null;
		
		try {
			Ln.d("Executing GET request url = %s ", host+url);
			
			HttpResponse response = HttpUtils.executeHttpGet(mHttpClientFactory.create(), url, host, params, cookies);
			
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 leaves the stream null, so callers see the same null as
			// for a network failure.
			if (status != HttpStatus.SC_OK) {
				if (Ln.isVerboseEnabled()) {
					Ln.v("Expected 200 http status code on %s. %d received - returning null", host+url, status);
				}
			} else {
				stream = response.getEntity().getContent();	
			}
		} catch (Exception e) {
			// any failure yields a null stream
		}
		
		return stream;
	 }
	 
	 private InputStream HttpPostData(String host, String url, Hashtable<String, Object> params, Hashtable<String, String> cookies) {
		 Gson gson = new Gson();
		 // The parameter Hashtable is serialised by Gson into one JSON object, for example
		 // {"transactionID":42} for completeWithoutPayment(42).
		 String data = gson.toJson(params).toString();
		 
		 // The body is left out: a login's holds the password.
		 Ln.d("Executing POST request url = %s", host+url);
		 
		 InputStream stream;
		 try {
			 HttpEntity httpEntity = new StringEntity(data, HTTP.UTF_8);
			 String contentType = "application/json";
			 stream = HttpPostData_intenral(host, url, cookies, httpEntity, contentType);
		 } catch (UnsupportedCharsetException e) {
			 Ln.e(e, "could not create StringEntity with %s encoding ", HTTP.UTF_8);
			 stream = null;
		 } 
		 
		 return stream;
	 }

	private InputStream HttpPostData_intenral(String host, String url,
			Hashtable<String, String> cookies, HttpEntity httpEntity, String contentType) {
		
		InputStream stream;
		// Each request gets a new client from the factory, and its params receive the connect and
		// socket timeouts before execution.
		HttpClient httpClient = mHttpClientFactory.create();
		HttpParams httpParameters = httpClient.getParams();

		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, DATA_TIMEOUT);

		String finalUrl = host + url;
		HttpPost httpPost = new HttpPost(finalUrl);

		stream = null;
		try {
			httpPost.setEntity(httpEntity);
			httpPost.setHeader("Content-Type", contentType);
			if (cookies != null) {
				 Enumeration<String> iter = cookies.keys();
				 String cookie = "";
				 
				 while (iter.hasMoreElements()) {
					 String key = iter.nextElement();
					 String value = cookies.get(key);

					 // Pairs are joined as key=value with '; ' between them. setHeader replaces
					 // the header on each pass, so after the loop it holds every pair; here that
					 // is just MoCookie=<token>.
					 cookie += (cookie.length() > 0 ? "; " : "") + key+"="+value;
					 httpPost.setHeader("Cookie", cookie);
				 }
			}
			
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				if (Ln.isVerboseEnabled()) {
					Ln.v("Expected 200 http status code on %s. %d received - returning null", finalUrl, status);
				}
			} else {
				stream = response.getEntity().getContent();
			}
		} catch (Exception e) {
			Ln.e(e, "POST request to %s failed", finalUrl);
			stream = null; 
		}
		return stream;
	}

	/**
	 * Built from the https host, the base path and the logging command; this method makes no
	 * request itself.
	 */
	@Override
	public String getLogUploadUrl()
	{
		// always use https
		return getServerAddress(true) + mServerUrl + COMMAND_LOGGING;
	}	
}
