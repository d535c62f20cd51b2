/*
 * Wraps the app server's HTTP endpoints in asynchronous methods that each build a GET URL, hand it
 * to a BitmapHttpClient or JsonHttpClient, and pass the outcome to an OnApiTaskComplete callback.
 * Callers reach it through one shared instance whose fields are all static constants. Free-text
 * values such as names, question text and country codes are URL-encoded as UTF-8 before going into
 * the query string, and coordinates are formatted with the US locale. In the JSON methods a
 * transport error is forwarded unchanged. Otherwise most handlers run checkGenericErrors first,
 * then parse the response into model objects (Question, Comment, User, Profile) or apply it to an
 * object the caller passed in, and report either the result or the exception that stopped them.
 * Several handlers treat -1 in a parsed field as "not obtained" when deciding whether to report
 * success.
 */
package com.prirator.app;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import com.prirator.app.BaseHttpClient.OnHttpTaskComplete;
import com.prirator.app.model.Profile;
import com.prirator.app.model.Profile.EnergyState;
import com.prirator.app.model.Question;
import com.prirator.app.model.Question.Comment;
import com.prirator.app.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WhatUThinkApiClient {
	/**
	 * Log tag; only initProfile logs with it.
	 */
	private static final String TAG = "apiclient";
	/**
	 * Created when the class is initialized. getInstance always returns this one object, and since
	 * every field is a static constant, calls on it share no per-call state.
	 */
	private static final WhatUThinkApiClient instance = new WhatUThinkApiClient();
	// The server.example default, or the server that the whatuthink.server property names.
	private static final String SERVER_ADDR = System.getProperty("whatuthink.server", "http://server.example/");
	/**
	 * A charset name rather than a Charset object, which is why every URLEncoder.encode call here
	 * must handle UnsupportedEncodingException.
	 */
	private static final String utf8 = "UTF-8";
	
	static public WhatUThinkApiClient getInstance() {
		return WhatUThinkApiClient.instance; 
	}
	
	/**
	 * Time window for top-question lists. getTopQuestions does not use getValue; it picks the
	 * digit it sends in its own switch.
	 */
	public enum TopQuestionsType {
		overall(0),
		daily(1),
		weekly(2),
		monthly(3),
		annual(4);
		
		private final int value;
		private TopQuestionsType(int value) {
			this.value = value;
		}
		public int getValue() {
			return this.value;
		}
	};
	
	/**
	 * Selects which of the device's own question lists getMyQuestions requests; its switch sends
	 * the same digit getValue returns for each constant.
	 */
	public enum MyQuestionsType {
		asked(0),
		answered(1),
		liked(2);
		
		private final int value;
		private MyQuestionsType(int value) {
			this.value = value;
		}
		public int getValue() {
			return this.value;
		}
	};
	
    /**
     * The methods below call this from inside the HTTP client's completion handler, or directly,
     * before any request, when building the URL fails.
     */
    public interface OnApiTaskComplete<T> {
    	/**
    	 * Called when API task completes.
    	 * @param result
    	 * @param exception This exception should be checked even if result is valid.  This
    	 * 					implies a partial error, in which results are valid but some errors
    	 * 					occurred.
    	 */
        void run(T result, Exception exception);
    }
    
	/**
	 * Turns an unsuccessful server reply into an exception. A "code" other than 200 throws a plain
	 * Exception naming the code; a missing "code" makes getInt throw JSONException. An "error"
	 * field throws even when code is 200, e.g. {"code":200,"error":"x"} throws Exception("x").
	 * Callers catch Exception, so every case reaches their callback.
	 */
	private void checkGenericErrors(JSONObject result) throws Exception {
		// check json errors and throw
		if (result.getInt("code") != 200)
			throw new Exception("json code not OK: " + result.getInt("code"));
		
		if (result.has("error")) {
			String error = result.getString("error");
			// The invalid-user message must match exactly, while the limit message only has to
			// contain the phrase, so trailing text such as a number still maps to
			// LimitReachedException.
			if (error.equals("Specified user is invalid."))
				throw new InvalidUserException();
			else if (error.contains("You have reached the maximum number")) {
				throw new LimitReachedException();
			}
			else
				throw new Exception(result.getString("error"));
		}
	}
	
	
	/**
	 * Downloads an image by server-side path. The path is percent-encoded, so '/' and '&' become
	 * %2F and %26 and cannot split the query. The bitmap client's result passes straight through:
	 * null plus the exception on error, otherwise the bitmap with a null exception.
	 */
	public void getAvatar(final OnApiTaskComplete<Bitmap> callback, final String path) {
		String url;
		try {
			url = String.format(SERVER_ADDR + "getavatar?path=%s", URLEncoder.encode(path, utf8));
		}
		catch (UnsupportedEncodingException e) {
			// The error goes to the callback and the method returns before any request is made.
			callback.run(null, e);
			return;
		}
		BitmapHttpClient client = new BitmapHttpClient(new BitmapHttpClient.OnHttpTaskComplete() {

			@Override
			public void run(Bitmap result, Exception exception) {
				if (exception != null)
					callback.run(null, exception);
				else
					callback.run(result, null);
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Same flow as getAvatar, keyed by an encoded country value instead of a path.
	 */
	public void getFlag(final OnApiTaskComplete<Bitmap> callback, final String country) {
		String url;
		try {
			url = String.format(SERVER_ADDR + "getflag?country=%s", URLEncoder.encode(country, utf8));
		}
		catch (UnsupportedEncodingException e) {
			callback.run(null, e);
			return;
		}
		BitmapHttpClient client = new BitmapHttpClient(new BitmapHttpClient.OnHttpTaskComplete() {

			@Override
			public void run(Bitmap result, Exception exception) {
				if (exception != null)
					callback.run(null, exception);
				else
					callback.run(result, null);
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Fetches one question by id, sending the requested comment and reply counts as query
	 * parameters, and builds the Question with parseJSONAsSingleQuestion.
	 */
	public void getQuestion(
			final OnApiTaskComplete<Question> callback, 
			final String deviceId, 
			final long questionId,
			final int commentCount, 
			final int commentReplyCount) {
		String url = String.format(SERVER_ADDR + "showquestion?deviceId=%s&questionId=%d&commentCount=%d&commentReplyCount=%d",
				deviceId, questionId, commentCount, commentReplyCount);

		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>(){
			@Override
			public void run(JSONObject result, Exception exception) {
				// check that there were no errors
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					// Starts null so the finally block reports success only when parsing finished.
					// After a JSONException the catch has already reported the error and mQuestion
					// is still null, so the callback is not run twice.
					Question mQuestion = null;
					try {
						mQuestion = Question.parseJSONAsSingleQuestion(result);
					} catch (JSONException e) {
						callback.run(null, e);
					}
					finally {
						if (mQuestion != null) {
							callback.run(mQuestion, null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Fetches a batch of questions and reports them paired with the "answerLimit" quota from the
	 * same reply.
	 */
	public void getQuestions(
			final OnApiTaskComplete<Pair<List<Question>,Integer>> callback, 
			final String deviceId, 
			final int count,
			final int commentCount, 
			final int commentReplyCount) {
		String url = String.format(SERVER_ADDR + "getquestions?deviceId=%s&count=%d&commentCount=%d&commentReplyCount=%d",
				deviceId, count, commentCount, commentReplyCount);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>(){

			public void run(JSONObject result, Exception exception) {
				// check that there were no errors
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					List<Question> mQuestions = null;
					// -1 doubles as the not-read marker, so a reply whose answerLimit is literally
					// -1 produces no success callback.
					int mAnswerQuota = -1;
					
					try {
						mQuestions = Question.parseJSON(result);
						mAnswerQuota = result.getInt("answerLimit");
					} catch (JSONException e) {
						callback.run(null, e);
					}
					finally {
						if (mQuestions != null && mAnswerQuota != -1) {
							callback.run(new Pair<List<Question>,Integer>(mQuestions, mAnswerQuota), null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Sends the chosen answer. On success the passed Question is updated in place by
	 * handleAnswerResponse, and the callback gets the pair (score, answerLimit).
	 */
	public void answerQuestion(
			final OnApiTaskComplete<Pair<Integer,Integer>> callback,
			final String deviceId, 
			final Question question, 
			final int choice) {
		String url = String.format(SERVER_ADDR + "answerquestion?deviceId=%s&questionId=%d&choice=%d", 
				deviceId, question.getId(), choice);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>(){

			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					// Here failures deliver a (-1, -1) pair rather than null, so callers can
					// unpack the pair before checking the exception.
					callback.run(new Pair<Integer, Integer>(-1, -1), exception);
				}
				else {
					// process response
					int score = -1;
					int answerQuota = -1;
					try {
						// Runs before handleAnswerResponse so an error reply never changes the
						// question. If "score" or "answerLimit" is missing, the question has
						// already been updated when the error is reported.
						checkGenericErrors(result);
						
						// if we didn't throw exception update question
						question.handleAnswerResponse(result);
						score = result.getInt("score");
						answerQuota = result.getInt("answerLimit");
					}
					catch (Exception e) {
						callback.run(new Pair<Integer,Integer>(-1,-1), e);
					}
					finally {
						if (score != -1 && answerQuota != -1) {
							callback.run(new Pair<Integer,Integer>(score,answerQuota), null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Loads a range of comments for the question and merges them into that Question through
	 * addJSONComments. The callback only gets true or false, and the caller reads the comments
	 * from the question itself.
	 */
	public void getComments(
			final OnApiTaskComplete<Boolean> callback,
			final Question question, 
			final String deviceId, 
			final int from, 
			final int to, 
			final int replyCount) {
		String url = String.format(SERVER_ADDR + "getcomments?deviceId=%s&questionId=%s&from=%d&to=%d&replyCount=%d",
				deviceId, question.getId(), from, to, replyCount);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject jComments, Exception exception) {
				if (exception != null) {
					callback.run(false, exception);
				}
				else {
					boolean success = false;
					try {
						question.addJSONComments(jComments);
						success = true;
					}
					catch (JSONException e) {
						callback.run(false, e);
					}
					finally {
						if (success)
							callback.run(true, null);
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Loads a range of replies for one comment into that Comment object. The question id is taken
	 * as a separate argument, not from a Question.
	 */
	public void getCommentsReplies(
			final OnApiTaskComplete<Boolean> callback,
			final Comment comment, 
			final String deviceId, 
			final int questionId,
			final int from, 
			final int to) {
		String url = String.format(SERVER_ADDR + "getcommentsreplies?deviceId=%s&questionId=%d&commentId=%d&from=%d&to=%d",
				deviceId, questionId, comment.getId(), from, to);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject jReplies, Exception exception) {
				if (exception != null) {
					callback.run(false, exception);
				}
				else {
					boolean success = false;
					try {
						checkGenericErrors(jReplies);
						comment.addJSONReplies(jReplies);
						success = true;
					}
					catch (Exception e) {
						callback.run(false, e);
					}
					finally {
						if (success)
							callback.run(true, null);
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Looks up a user by numeric id; no device id is sent with this request.
	 */
	public void getUserInfo(
			final OnApiTaskComplete<User> callback,
			final long userId) {
		String url = String.format(SERVER_ADDR + "getuserinfo?userId=%d", userId);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject jUser, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					User mUser = null;
					try {
						checkGenericErrors(jUser);
						mUser = User.parseJSONAsUser(jUser);
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (mUser != null)
							callback.run(mUser, null);
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Sends a new state number. The reply gives the score and an EnergyState parsed by
	 * Profile.EnergyState, which are reported as Pair(score, state).
	 */
	public void updateUserState(
			final OnApiTaskComplete<Pair<Integer,EnergyState>> callback,
			final String deviceId,
			final int state) {
		String url = String.format(SERVER_ADDR + "updateuserstate?deviceId=%s&state=%d", deviceId, state);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject jState, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					EnergyState energyState = null;
					int score = -1;
					try {
						checkGenericErrors(jState);
						energyState = Profile.EnergyState.parseJSONAsEnergyState(jState);
						score = jState.getInt("score");
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (energyState != null && score != -1)
							callback.run(Pair.create(score,energyState), null);
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Registers or loads the profile for this device at the given coordinates and returns the
	 * parsed Profile.
	 */
	public void initProfile(final OnApiTaskComplete<Profile> callback, final String deviceId, final double longitude, final double latitude) {
		Log.i(TAG, "Calling app API initProfile...");
		String url;
		String os = System.getProperty("os.name");
		// Without this fallback, %s would write the text "null" into the os parameter.
		if (os == null)
			os = "";
		// Locale.US fixes '.' as the decimal point. For example, longitude 12.5 becomes 12.500000,
		// whereas a locale that uses a comma would produce 12,500000. %f always writes six
		// decimals.
		url = String.format(Locale.US, SERVER_ADDR + "initprofile?deviceId=%s&longitude=%f&latitude=%f&os=%s", deviceId, longitude, latitude, os);
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>(){
			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					Profile mProfile = null;
					try {
						checkGenericErrors(result);
						// The device id is handed to the parser together with the reply.
						mProfile = Profile.parseJSONAsProfile(deviceId, result);
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (mProfile != null) {
							callback.run(mProfile, null);
						}
					}
				}
			}
		});
		client.execute(url);
	}
	
	/**
	 * The callback receives true iff all went well.
	 * @param callback
	 * @param deviceId
	 * @param email
	 * @param name
	 */
	public void setProfileInfo(final OnApiTaskComplete<Boolean> callback, 
			final String deviceId, 
			final String email, 
			final String name) {
		String url;
		try {
			url = String.format(SERVER_ADDR + "setprofileinfo?deviceId=%s&name=%s&email=%s", 
					deviceId, URLEncoder.encode(name, utf8), URLEncoder.encode(email, utf8));
		}
		catch (UnsupportedEncodingException e) {
			callback.run(false, e);
			return;
		}
		
        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				// Failures deliver a null Boolean with the exception, not false; only full success
				// delivers true.
				boolean success = false;
				
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					try {
						checkGenericErrors(result);
						success = true;
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (success)
							callback.run(true, null);
					}
				}
			}
        });
        client.execute(url);
	}
	
	/**
	 * The callback receives true iff all went well.
	 * @param callback
	 * @param deviceId
	 * @param longitude
	 * @param latitude
	 */
	public void setProfileLocation(
			final OnApiTaskComplete<Boolean> callback, 
			final String deviceId, 
			final double longitude, 
			final double latitude) {
		String url;
		// Uses Locale.US for the same reason as initProfile, so coordinates always use '.' as the
		// decimal separator.
		url = String.format(Locale.US, SERVER_ADDR + "setprofilelocation?deviceId=%s&longitude=%f&latitude=%f", 
				deviceId, longitude, latitude);

        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				boolean success = false;
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					try {
						checkGenericErrors(result);
						success = true;
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (success)
							callback.run(true, null);
					}
				}
			}
        });
        client.execute(url);
	}
	
	/**
	 * Reads the existing profile for a device and parses it the same way initProfile does.
	 */
	public void getProfile(final OnApiTaskComplete<Profile> callback, final String deviceId) {
		String url;
		url = String.format(SERVER_ADDR + "getprofile?deviceId=%s", deviceId);

        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					Profile mProfile = null;
					
					try {
						checkGenericErrors(result);
						mProfile = Profile.parseJSONAsProfile(deviceId, result);
						
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (mProfile != null)
							callback.run(mProfile, null);
					}
				}
			}
        });
        client.execute(url);
	}

	/**
	 * Holds the three numbers postQuestion reads from the reply: "id", "score" and
	 * "questionLimit". Because it is an inner class, each instance is bound to a client;
	 * postQuestion's handler creates it with the client the method was called on.
	 */
	public class PostQuestionOutput {
		private int questionId;
		private int score;
		private int askQuota;
		
		public PostQuestionOutput(int questionId, int score, int askQuota) {
			this.questionId = questionId;
			this.score = score;
			this.askQuota = askQuota;
		}
		
		public int getQuestionId() {
			return this.questionId;
		}
		
		public int getScore() {
			return this.score;
		}
		
		public int getAskQuota() {
			return this.askQuota;
		}
	}
	
	/**
	 * Posts a new question with two choices. All three texts are encoded, so spaces and '&' in
	 * them cannot break the query.
	 */
	public void postQuestion(
			final OnApiTaskComplete<PostQuestionOutput> callback,
			final String deviceId, 
			String questionText,
			String choice1, 
			String choice2) {
		String url;
		try {
			url = String.format(SERVER_ADDR + "postquestion?deviceId=%s&question=%s&choice1=%s&choice2=%s",
					deviceId, 
					URLEncoder.encode(questionText, utf8), 
					URLEncoder.encode(choice1, utf8), 
					URLEncoder.encode(choice2, utf8));
		}
		catch (UnsupportedEncodingException exception) {
			callback.run(null, exception);
			return;
		}

		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					int questionId = -1;
					int score = -1;
					int askQuota = -1;
					try {
						checkGenericErrors(result);
						
						questionId = result.getInt("id");
						score = result.getInt("score");
						askQuota = result.getInt("questionLimit");
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						// All three fields must differ from -1; a failure at any getInt leaves
						// later fields at -1, and the catch has already reported it.
						if (questionId != -1 && score != -1 && askQuota != -1) {
							callback.run(new PostQuestionOutput(questionId, score, askQuota), null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Posts a comment on the question. The reply is turned into a Comment by calling
	 * parseJSONAsComment on the Question that was passed in.
	 */
	public void postComment(
			final OnApiTaskComplete<Comment> callback, 
			final String deviceId, 
			final Question question, 
			String comment) {
		String url;
		try {
			url = String.format(SERVER_ADDR + "postcomment?deviceId=%s&questionId=%s&comment=%s", 
					deviceId, question.getId(), URLEncoder.encode(comment, utf8));
		}
		catch (UnsupportedEncodingException exception) {
			callback.run(null, exception);
			return;
		}

        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					Comment mComment = null;
					try {
						checkGenericErrors(result);
						
						mComment = question.parseJSONAsComment(result);
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						if (mComment != null) {
							callback.run(mComment, null);
						}
					}
				}
			}
        });
        client.execute(url);
	}
	
	/**
	 * Posts a reply to a comment and reports the new reply's "id".
	 */
	public void postCommentReply(
			final OnApiTaskComplete<Integer> callback, 
			final String deviceId, 
			final Question question, 
			final Comment comment, 
			String reply) {
		String url = null;
		try {
			url = String.format(SERVER_ADDR + "postcommentreply?deviceId=%s&questionId=%d&commentId=%d&comment=%s", 
					deviceId, question.getId(), comment.getId(), URLEncoder.encode(reply, utf8));
		}
		catch (UnsupportedEncodingException exception) {
			callback.run(null, exception);
		}

        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {

			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					int commentReplyId = -1;
					try {
						checkGenericErrors(result);
						
						commentReplyId = result.getInt("id");
					}
					catch (Exception e) {
						callback.run(null, e);
					}
					finally {
						// An id of -1, whether unread or sent by the server, results in no success
						// callback.
						if (commentReplyId != -1)
							callback.run(commentReplyId, null);
					}
				}
			}
        });
        client.execute(url);
	}
		
	/**
	 * Gets top user information.
	 * @param callback
	 * @param deviceId
	 * @param from
	 * @param to
	 * @param country
	 */
	public void getTopUsers(
			final OnApiTaskComplete<Pair<LoadingArrayList<User>, Integer>> callback, 
			final String deviceId, 
			final int from, 
			final int to, 
			final String country) {
		String url = null;
		try {
			// The ranking type is fixed at 0 here, and only the country needs encoding.
			url = String.format(SERVER_ADDR + "topusers?deviceId=%s&from=%d&to=%d&type=0&country=%s",
				deviceId, from, to, URLEncoder.encode(country, utf8));
		}
		catch (UnsupportedEncodingException exception) {
			callback.run(null, exception);
		}
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>(){
			@Override
			public void run(JSONObject result, Exception exception) {
				// check that there were no errors
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					// "count" and "userRank" are read before the list is parsed. LoadingArrayList
					// is built from the returned page plus the server's total, so callers can see
					// how many users remain beyond this page.
					List<User> topUsers = null;
					int total = -1;
					int userRank = -1;
					
					try {
						total = result.getInt("count");
						userRank = result.getInt("userRank");
						topUsers = User.parseJSONAsUsers(result);
					} catch (JSONException e) {
						callback.run(null, e);
					}
					finally {
						if ((topUsers != null) && (total != -1) && (userRank != -1)) {
							callback.run(new Pair<LoadingArrayList<User>, Integer>
								(new LoadingArrayList<User>(topUsers, total), userRank)
								, null); // top users list with total count, and the user's rank
						}
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Public information. First User object then a LoadingArrayList of questions.
	 
	 * @param callback
	 * @param deviceId
	 * @param userId
	 */
	public void getPublicInfo(
			final OnApiTaskComplete<Pair<User,LoadingArrayList<Question>>> callback, 
			final String deviceId, 
			final long userId,
			final int from,
			final int to,
			final boolean recent) {
		// order is 0 when recent is true and 1 otherwise. Comment and reply counts are fixed at 0
		// for this listing.
		String url = String.format(SERVER_ADDR + "getpublicinfo?deviceId=%s&userId=%d&from=%d&to=%d&order=%d&commentCount=0&commentReplyCount=0",
				deviceId, userId, from, to, recent ? 0 : 1);
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				// check that there were no errors
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					User mUser = null;
					List<Question> mQuestions = null;
					// Starts at 0, not -1, because success is judged only by mUser and mQuestions.
					// Since the questions are parsed after total is read, a non-null mQuestions
					// means total was read.
					int total = 0;
					
					try {
						mUser = User.parseJSONAsUser(result);
						// The nested "questions" object carries both the total and the list, while
						// the user fields are read from the top level.
						total = result.getJSONObject("questions").getInt("count");
						mQuestions = Question.parseJSON(result.getJSONObject("questions"));
					} catch (JSONException e) {
						callback.run(null, e);
					}
					finally {
						if (mUser != null && mQuestions != null) {
							callback.run(new Pair<User, LoadingArrayList<Question>>(
									mUser, new LoadingArrayList<Question>(mQuestions, total)), 
									null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}
	
	/**
	 * Fetches a page of top questions for a time window and country and returns them with the
	 * server's total count.
	 */
	public void getTopQuestions(
			final OnApiTaskComplete<LoadingArrayList<Question>> callback, 
			final String deviceId, 
			final int from, 
			final int to, 
			final int commentCount,
			final int commentReplyCount,
			final TopQuestionsType type,
			String country) {
		String url = null;
		String typeStr = "";
		
		// The digits sent are overall 0, annual 1, monthly 2, weekly 3, daily 4, which differs
		// from getValue for the last four constants. Switching to getValue would change what the
		// server receives.
		switch (type) {
			case overall: { typeStr = "0"; break; }
			case annual: { typeStr = "1"; break; }
			case monthly: { typeStr = "2"; break; }
			case weekly: { typeStr = "3"; break; }
			case daily: { typeStr = "4"; break; }
			// None of the five current constants reaches this branch.
			default: {
				callback.run(null, new Exception("unsupported type")); break;
			}
		}
		
		try {
			url = String.format(SERVER_ADDR + "topquestions?deviceId=%s&from=%d&to=%d&commentCount=%d&commentReplyCount=%d&type=%s&country=%s",
				deviceId, from, to, commentCount, commentReplyCount, typeStr, URLEncoder.encode(country, utf8));
		}
		catch (UnsupportedEncodingException exception) {
			callback.run(null, exception);
		}
		
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				// check that there were no errors
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					List<Question> mQuestions = null;
					int count = -1;
					
					try {
						// The total is read before parsing, so a non-null list always comes with a
						// count that was read.
						count = result.getInt("count");
						mQuestions = Question.parseJSON(result);
					} catch (JSONException e) {
						callback.run(null, e);
					}
					finally {
						if (mQuestions != null && count != -1) {
							callback.run(new LoadingArrayList<Question>(mQuestions, count), 
									null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}

	/**
	 * Fetches a page of the device's own asked, answered or liked questions together with the
	 * total count.
	 */
	public void getMyQuestions(
			final OnApiTaskComplete<LoadingArrayList<Question>> callback, 
			final String deviceId, 
			final int from, 
			final int to, 
			final int commentCount,
			final int commentReplyCount,
			final MyQuestionsType type) {
		String url = null;
		String typeStr = "";
		
		switch (type) {
			case asked: { typeStr = "0"; break; }
			case answered: { typeStr = "1"; break; }
			case liked: { typeStr = "2"; break; }
			default:
			{
				callback.run(null, new Exception("unknown type")); break;
			}
		}
		
		// Every value here besides the device id is a number or a single digit, so nothing is
		// URL-encoded.
		url = String.format(SERVER_ADDR + "myquestions?deviceId=%s&from=%d&to=%d&commentCount=%d&commentReplyCount=%d&type=%s",
				deviceId, from, to, commentCount, commentReplyCount, typeStr);
		JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				// check that there were no errors
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					List<Question> mQuestions = null;
					int count = -1;
					
					try {
						count = result.getInt("count");
						mQuestions = Question.parseJSON(result);
					} catch (JSONException e) {
						callback.run(null, e);
					}
					finally {
						if (mQuestions != null && count != -1) {
							callback.run(new LoadingArrayList<Question>(mQuestions, count), 
									null);
						}
					}
				}
			}
		});
		
		client.execute(url);
	}

	/**
	 * 
	 * @param callback
	 * @param deviceId
	 * @param question
	 * @param vote -1 0 +1
	 */
	public void voteQuestion(
			final OnApiTaskComplete<Boolean> callback,
			final String deviceId,
			final Question question,
			final int vote) {
		// Sends a vote of -1, 0 or +1. After the error check, handleVotesResponse updates the
		// passed Question in place.
		String url = String.format(SERVER_ADDR + "votequestion?deviceId=%s&questionId=%d&vote=%d", deviceId, question.getId(), vote);
		
        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					// A transport failure reports null, while a server or parse error reports
					// false; both come with the exception.
					callback.run(null, exception);
				}
				else {
					
					boolean success = false;
					try {
						checkGenericErrors(result);
						question.handleVotesResponse(result);
						success = true;
					}
					catch (Exception e) {
						callback.run(false, e);
					}
					finally {
						if (success)
							callback.run(true, null);
					}
				}
			}
        });
        client.execute(url);
	}
	
	/**
	 * 
	 * @param callback (void callback returns answer and ask quotas.
	 * @param deviceId
	 */
	public void getUserUpdates(
			final OnApiTaskComplete<Pair<Integer,Integer>> callback,
			final String deviceId) {
		String url = String.format(SERVER_ADDR + "userupdates?deviceId=%s", deviceId);
		
        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					callback.run(null, exception);
				}
				else {
					int askQuota = -1;
					int answerQuota = -1;
					try {
						checkGenericErrors(result);
						answerQuota = result.getInt("answerLimit");
						askQuota = result.getInt("questionLimit");
					}
					catch (Exception e) {
						// Reassigns the parameter so the single call in finally carries whichever
						// error occurred. Values read before the throw survive: if only
						// "questionLimit" is missing, the pair is (answerLimit, -1) together with
						// the exception.
						exception = e;
					}
					finally {
						// The answer quota comes first, even though the locals are declared in the
						// other order.
						callback.run(Pair.create(answerQuota,askQuota), exception);
					}
				}
			}
        });
        client.execute(url);
	}
	
	/**
	 * 
	 * @param callback
	 * @param deviceId
	 * @param comment
	 * @param vote -1 0 +1
	 */
	public void voteComment(
			final OnApiTaskComplete<Boolean> callback,
			final String deviceId,
			final Comment comment,
			final int vote) {
		// Votes by comment id alone; no question id is sent.
		String url = String.format(SERVER_ADDR + "votecomment?deviceId=%s&commentId=%d&vote=%d", deviceId, comment.getId(), vote);
		
        JsonHttpClient client = new JsonHttpClient(new OnHttpTaskComplete<JSONObject>() {
			@Override
			public void run(JSONObject result, Exception exception) {
				if (exception != null) {
					// As in voteQuestion, transport errors give null and server or parse errors
					// give false.
					callback.run(null, exception);
				}
				else {
					
					boolean success = false;
					try {
						checkGenericErrors(result);
						// if we didn't throw exception update comment
						comment.handleVotesResponse(result);
						success = true;
					}
					catch (Exception e) {
						callback.run(false, e);
					}
					finally {
						if (success)
							callback.run(true, null);
					}
				}
			}
        });
        client.execute(url);
	}
}
