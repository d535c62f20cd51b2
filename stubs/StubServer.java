/*
 * StubServer: a small in-memory stand-in for the app's server, for local runs and tests.
 * It is NOT the real server. It speaks the calls WhatUThinkApiClient makes (HTTP GET, parameters
 * in the query string, JSON answers, PNG images) and computes every answer from data that earlier
 * requests created. It starts empty and keeps nothing on disk.
 *
 * Run:   java stubs/StubServer.java 8080        (port from args[0], default 8080; 127.0.0.1)
 * Tests: StubServer s = StubServer.start(0); int port = s.port(); ... s.reset(); ... s.stop();
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class StubServer {

    /*
     * Settings (the stand-in's own rules; the README names them):
     * DAILY_ANSWER_ENERGY  answers (choice 0 or 1) a user may give per UTC day.
     * DAILY_ASK_ENERGY     questions a user may post per UTC day.
     * ANSWER_POINTS        points the answerer earns for a question's first real answer.
     * ASK_POINTS           points the asker earns per posted question.
     * COUNTRIES            the known countries: code, name and the point of the capital; a user's
     *                      country is the known country nearest (great-circle) to the user's point.
     */
    public static final int DAILY_ANSWER_ENERGY = 30;
    public static final int DAILY_ASK_ENERGY = 5;
    public static final int ANSWER_POINTS = 1;
    public static final int ASK_POINTS = 2;

    private record Country(String code, String name, double latitude, double longitude) { }

    private static final List<Country> COUNTRIES = List.of(
            new Country("US", "United States", 38.90, -77.04),
            new Country("CA", "Canada", 45.42, -75.70),
            new Country("MX", "Mexico", 19.43, -99.13),
            new Country("BR", "Brazil", -15.79, -47.88),
            new Country("AR", "Argentina", -34.60, -58.38),
            new Country("GB", "United Kingdom", 51.51, -0.13),
            new Country("FR", "France", 48.86, 2.35),
            new Country("DE", "Germany", 52.52, 13.40),
            new Country("ES", "Spain", 40.42, -3.70),
            new Country("IT", "Italy", 41.90, 12.50),
            new Country("RU", "Russia", 55.76, 37.62),
            new Country("TR", "Turkey", 39.93, 32.86),
            new Country("EG", "Egypt", 30.04, 31.24),
            new Country("NG", "Nigeria", 9.08, 7.40),
            new Country("ZA", "South Africa", -25.75, 28.19),
            new Country("IN", "India", 28.61, 77.21),
            new Country("CN", "China", 39.90, 116.41),
            new Country("JP", "Japan", 35.68, 139.69),
            new Country("AU", "Australia", -35.28, 149.13),
            new Country("IR", "Iran", 35.69, 51.39));

    private static final String INVALID_USER = "Specified user is invalid.";
    private static final String ANSWER_LIMIT = "You have reached the maximum number of answers for today.";
    private static final String ASK_LIMIT = "You have reached the maximum number of questions for today.";
    private static final int[] PERIOD_DAYS = {0, 365, 30, 7, 1}; // topquestions type -> days (0: all)

    // ---- data (all guarded by lock) ----

    private static final class User {
        final int id;
        final String deviceId;
        final String os;
        final long created;
        String name;
        String email = "";
        int score;
        double longitude;
        double latitude;
        long locationChanged;
        String country;
        long energyDay = -1;
        int answersLeft;
        int asksLeft;

        User(int id, String deviceId, String os, long now) {
            this.id = id;
            this.deviceId = deviceId;
            this.os = os;
            this.created = now;
            this.name = "User " + id;
        }

        String avatar() {
            return "avatars/" + id + ".png";
        }
    }

    /** A device's choice on a question, with the answering user's country at that time. */
    private record Answer(int choice, long time, String country) { }

    /** A device's vote on a question or comment. */
    private record Vote(int value, long time) { }

    private static final class Question {
        final int id;
        final User asker;
        final long created;
        final String text;
        final String choice1;
        final String choice2;
        final List<Comment> comments = new ArrayList<>();           // oldest first
        final Map<String, Answer> answers = new LinkedHashMap<>();  // by device id
        final Map<String, Vote> votes = new LinkedHashMap<>();      // by device id

        Question(int id, User asker, long created, String text, String choice1, String choice2) {
            this.id = id;
            this.asker = asker;
            this.created = created;
            this.text = text;
            this.choice1 = choice1;
            this.choice2 = choice2;
        }

        int answered() {
            return (int) answers.values().stream().filter(a -> a.choice() < 2).count();
        }
    }

    private static final class Comment {
        final int id;
        final Question question;
        final Comment parent;                                       // null for a top-level comment
        final User commenter;
        final long created;
        final String text;
        final List<Comment> replies = new ArrayList<>();            // oldest first
        final Map<String, Vote> votes = new LinkedHashMap<>();      // by device id

        Comment(int id, Question question, Comment parent, User commenter, long created, String text) {
            this.id = id;
            this.question = question;
            this.parent = parent;
            this.commenter = commenter;
            this.created = created;
            this.text = text;
        }
    }

    private final Object lock = new Object();
    private final List<User> users = new ArrayList<>();              // index = userId - 1
    private final Map<String, User> usersByDevice = new HashMap<>();
    private final Map<String, Integer> deviceStates = new HashMap<>();
    private final List<Question> questions = new ArrayList<>();      // index = questionId - 1
    private final Map<Integer, Comment> comments = new HashMap<>();  // comments and replies
    private int nextCommentId = 1;

    private final HttpServer server;
    private final ExecutorService pool;

    // ---- public API ----

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = an ephemeral port). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the stand-in server on port " + port, e);
        }
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Drops all data: back to empty, ids start again from 1. */
    public void reset() {
        synchronized (lock) {
            users.clear();
            usersByDevice.clear();
            deviceStates.clear();
            questions.clear();
            comments.clear();
            nextCommentId = 1;
        }
    }

    /** Stops the server and its threads. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer stub = start(port);
        System.out.println("Stand-in server listening on http://127.0.0.1:" + stub.port() + "/");
    }

    // ---- transport ----

    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ApiError(String message) {
            super(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object result;
        try {
            String call = exchange.getRequestURI().getRawPath().substring(1);
            Params params = Params.parse(exchange.getRequestURI().getRawQuery());
            synchronized (lock) {
                result = dispatch(call, params);
            }
        } catch (ApiError e) {
            result = error(e.getMessage());
        } catch (RuntimeException e) {
            result = error("Server error: " + e);
        }
        byte[] body;
        String type;
        if (result instanceof byte[] png) {
            body = png;
            type = "image/png";
        } else {
            body = Json.write(result).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object dispatch(String call, Params p) {
        return switch (call) {
            case "initprofile" -> initProfile(p);
            case "getprofile" -> profileJson(userOf(p));
            case "setprofileinfo" -> setProfileInfo(p);
            case "setprofilelocation" -> setProfileLocation(p);
            case "userupdates" -> userUpdates(p);
            case "updateuserstate" -> updateUserState(p);
            case "getquestions" -> getQuestions(p);
            case "answerquestion" -> answerQuestion(p);
            case "showquestion" -> withCode(questionJson(questionOf(p), p.str("deviceId", ""),
                    p.integer("commentCount", 0), p.integer("commentReplyCount", 0)));
            case "getcomments" -> getComments(p);
            case "getcommentsreplies" -> getCommentsReplies(p);
            case "postcomment" -> postComment(p);
            case "postcommentreply" -> postCommentReply(p);
            case "votequestion" -> voteQuestion(p);
            case "votecomment" -> voteComment(p);
            case "postquestion" -> postQuestion(p);
            case "getuserinfo" -> withCode(userJson(userById(p.integer("userId"))));
            case "topusers" -> topUsers(p);
            case "getpublicinfo" -> getPublicInfo(p);
            case "topquestions" -> topQuestions(p);
            case "myquestions" -> myQuestions(p);
            case "getavatar" -> png(p.str("path"), false);
            case "getflag" -> png(p.str("country"), true);
            default -> error("unknown call");
        };
    }

    /** Decoded query-string parameters with typed getters; a missing or bad one is an ApiError. */
    private static final class Params {
        private final Map<String, String> values = new HashMap<>();

        static Params parse(String rawQuery) {
            Params p = new Params();
            if (rawQuery == null)
                return p;
            try {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty())
                        continue;
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    p.values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                            URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            } catch (IllegalArgumentException e) {
                throw new ApiError("Malformed query string.");
            }
            return p;
        }

        String str(String name) {
            String v = values.get(name);
            if (v == null)
                throw new ApiError("Missing parameter: " + name);
            return v;
        }

        String str(String name, String fallback) {
            return values.getOrDefault(name, fallback);
        }

        int integer(String name) {
            try {
                return Integer.parseInt(str(name).trim());
            } catch (NumberFormatException e) {
                throw new ApiError("Invalid parameter: " + name);
            }
        }

        int integer(String name, int fallback) {
            return values.containsKey(name) ? integer(name) : fallback;
        }

        /** The client formats doubles with %f, which may use a decimal comma in some locales. */
        double dbl(String name) {
            try {
                double d = Double.parseDouble(str(name).trim().replace(',', '.'));
                if (Double.isFinite(d))
                    return d;
            } catch (NumberFormatException e) {
                // reported below
            }
            throw new ApiError("Invalid parameter: " + name);
        }
    }

    // ---- helpers ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String message) {
        return obj("code", 200, "error", message);
    }

    private static Map<String, Object> withCode(Map<String, Object> body) {
        Map<String, Object> m = obj("code", 200);
        m.putAll(body);
        return m;
    }

    /** A list: count = all items, then the page [from, to) under "0", "1", ... */
    private static <T> Map<String, Object> list(List<T> all, int from, int to, Function<T, Object> json) {
        Map<String, Object> m = obj("count", all.size());
        int start = Math.max(0, from);
        int end = Math.min(all.size(), to);
        for (int i = start; i < end; i++)
            m.put(String.valueOf(i - start), json.apply(all.get(i)));
        return m;
    }

    private static <T> List<T> newestFirst(List<T> oldestFirst) {
        List<T> copy = new ArrayList<>(oldestFirst);
        Collections.reverse(copy);
        return copy;
    }

    private String deviceOf(Params p) {
        String device = p.str("deviceId");
        if (device.isBlank())
            throw new ApiError("Missing parameter: deviceId");
        return device;
    }

    /** The device's user, with today's energy; the invalid-user error if the device has none. */
    private User userOf(Params p) {
        User u = usersByDevice.get(deviceOf(p));
        if (u == null)
            throw new ApiError(INVALID_USER);
        refill(u);
        return u;
    }

    private User userById(int userId) {
        if (userId < 1 || userId > users.size())
            throw new ApiError(INVALID_USER);
        return users.get(userId - 1);
    }

    private Question questionOf(Params p) {
        int id = p.integer("questionId");
        if (id < 1 || id > questions.size())
            throw new ApiError("Question not found.");
        return questions.get(id - 1);
    }

    private Comment commentOf(Params p) {
        Comment c = comments.get(p.integer("commentId"));
        if (c == null)
            throw new ApiError("Comment not found.");
        return c;
    }

    private static int vote(Params p) {
        int v = p.integer("vote");
        if (v < 0 || v > 3)
            throw new ApiError("Invalid vote.");
        return v;
    }

    /** Energy is per user per UTC day: the first access on a new day refills it. */
    private static void refill(User u) {
        long day = Math.floorDiv(now(), 86400L);
        if (u.energyDay != day) {
            u.energyDay = day;
            u.answersLeft = DAILY_ANSWER_ENERGY;
            u.asksLeft = DAILY_ASK_ENERGY;
        }
    }

    private static void moveTo(User u, double longitude, double latitude) {
        if (Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
            throw new ApiError("Invalid location.");
        u.longitude = longitude;
        u.latitude = latitude;
        u.locationChanged = now();
        u.country = nearestCountry(longitude, latitude);
    }

    private static String nearestCountry(double longitude, double latitude) {
        Country best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Country c : COUNTRIES) {
            double d = greatCircle(latitude, longitude, c.latitude(), c.longitude());
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best.code();
    }

    /** Central angle between two points (haversine), in radians. */
    private static double greatCircle(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static String countryParam(Params p) {
        String c = p.str("country", "global").trim();
        return c.isEmpty() || c.equalsIgnoreCase("global") ? "global" : c.toUpperCase(Locale.ROOT);
    }

    // ---- JSON shapes ----

    private static Map<String, Object> userJson(User u) {
        return obj("userId", u.id, "name", u.name, "score", u.score, "avatar", u.avatar(), "country", u.country);
    }

    private static Map<String, Object> profileJson(User u) {
        return obj("code", 200, "userId", u.id, "name", u.name, "email", u.email, "score", u.score,
                "createdDateTime", u.created, "locationChangeDateTime", u.locationChanged,
                "longitude", u.longitude, "latitude", u.latitude, "avatar", u.avatar(), "country", u.country);
    }

    /** likes: votes of 0; dislikes: votes of 1 (dislike) or 2 (report). */
    private static Map<String, Object> votesJson(Map<String, Vote> votes) {
        int likes = 0;
        int dislikes = 0;
        for (Vote v : votes.values()) {
            if (v.value() == 0)
                likes++;
            else if (v.value() < 3)
                dislikes++;
        }
        return obj("likes", likes, "dislikes", dislikes);
    }

    /** First/second choice counts: "global" always, then each answering country. */
    private static Map<String, Object> answersJson(Question q) {
        int[] global = new int[2];
        Map<String, int[]> byCountry = new TreeMap<>();
        for (Answer a : q.answers.values()) {
            if (a.choice() > 1)
                continue;
            global[a.choice()]++;
            byCountry.computeIfAbsent(a.country(), k -> new int[2])[a.choice()]++;
        }
        Map<String, Object> m = obj("global", obj("choice1", global[0], "choice2", global[1]));
        byCountry.forEach((code, n) -> m.put(code, obj("choice1", n[0], "choice2", n[1])));
        return m;
    }

    private static Map<String, Object> commentJson(Comment c, String device, int replyCount) {
        Map<String, Object> m = obj("commentId", c.id, "commenter", userJson(c.commenter),
                "createdDateTime", c.created, "comment", c.text, "votes", votesJson(c.votes));
        Vote mine = c.votes.get(device);
        if (mine != null)
            m.put("myVote", mine.value());
        m.put("replies", list(c.replies, 0, replyCount, r -> commentJson(r, device, 0)));
        return m;
    }

    private static Map<String, Object> questionJson(Question q, String device, int commentCount, int replyCount) {
        Map<String, Object> m = obj("questionId", q.id, "asker", userJson(q.asker), "createdDateTime", q.created,
                "question", q.text, "choice1", q.choice1, "choice2", q.choice2,
                "comments", list(newestFirst(q.comments), 0, commentCount, c -> commentJson(c, device, replyCount)),
                "votes", votesJson(q.votes), "answers", answersJson(q));
        Answer choice = q.answers.get(device);
        if (choice != null) {
            m.put("myChoice", choice.choice());
            m.put("myChoiceCreatedDateTime", choice.time());
        }
        Vote vote = q.votes.get(device);
        if (vote != null) {
            m.put("myVote", vote.value());
            m.put("myVoteCreatedDateTime", vote.time());
        }
        return m;
    }

    private Map<String, Object> questionList(List<Question> all, Params p, String device) {
        int commentCount = p.integer("commentCount", 0);
        int replyCount = p.integer("commentReplyCount", 0);
        return list(all, p.integer("from"), p.integer("to"), q -> questionJson(q, device, commentCount, replyCount));
    }

    private List<Question> questionsWhere(Predicate<Question> test, Comparator<Question> order) {
        List<Question> found = new ArrayList<>();
        for (Question q : questions)
            if (test.test(q))
                found.add(q);
        found.sort(order);
        return found;
    }

    private static final Comparator<Question> RECENT_FIRST =
            Comparator.comparingLong((Question q) -> q.created).thenComparingInt(q -> q.id).reversed();
    private static final Comparator<Question> MOST_ANSWERED_FIRST =
            Comparator.comparingInt((Question q) -> q.answered()).reversed().thenComparing(RECENT_FIRST);

    // ---- profile calls ----

    private Map<String, Object> initProfile(Params p) {
        String device = deviceOf(p);
        User u = usersByDevice.get(device);
        if (u == null) {
            double longitude = p.dbl("longitude");
            double latitude = p.dbl("latitude");
            u = new User(users.size() + 1, device, p.str("os", ""), now());
            moveTo(u, longitude, latitude);
            users.add(u);
            usersByDevice.put(device, u);
        }
        return profileJson(u);
    }

    private Map<String, Object> setProfileInfo(Params p) {
        User u = userOf(p);
        String name = p.str("name");
        String email = p.str("email");
        u.name = name;
        u.email = email;
        return obj("code", 200);
    }

    private Map<String, Object> setProfileLocation(Params p) {
        User u = userOf(p);
        moveTo(u, p.dbl("longitude"), p.dbl("latitude"));
        return obj("code", 200);
    }

    private Map<String, Object> userUpdates(Params p) {
        User u = userOf(p);
        return obj("code", 200, "answerLimit", u.answersLeft, "questionLimit", u.asksLeft);
    }

    /** Works before the device has a user (the tutorial ends before the profile is made). */
    private Map<String, Object> updateUserState(Params p) {
        String device = deviceOf(p);
        deviceStates.put(device, p.integer("state"));
        User u = usersByDevice.get(device);
        if (u == null)
            return obj("code", 200, "score", 0, "answerLimit", DAILY_ANSWER_ENERGY, "questionLimit", DAILY_ASK_ENERGY);
        refill(u);
        return obj("code", 200, "score", u.score, "answerLimit", u.answersLeft, "questionLimit", u.asksLeft);
    }

    // ---- question calls ----

    /** Questions this device neither asked nor answered nor skipped, oldest first. */
    private Map<String, Object> getQuestions(Params p) {
        User u = userOf(p);
        String device = u.deviceId;
        List<Question> open = questionsWhere(q -> q.asker != u && !q.answers.containsKey(device),
                Comparator.comparingLong((Question q) -> q.created).thenComparingInt(q -> q.id));
        int commentCount = p.integer("commentCount", 0);
        int replyCount = p.integer("commentReplyCount", 0);
        Map<String, Object> m = withCode(list(open, 0, p.integer("count"),
                q -> questionJson(q, device, commentCount, replyCount)));
        m.put("answerLimit", u.answersLeft);
        return m;
    }

    /**
     * Choice 0/1 costs one answer energy and earns ANSWER_POINTS the first time the device really
     * answers the question; changing an answer later is free. Skipping (2) is always free.
     */
    private Map<String, Object> answerQuestion(Params p) {
        User u = userOf(p);
        Question q = questionOf(p);
        int choice = p.integer("choice");
        if (choice < 0 || choice > 2)
            throw new ApiError("Invalid choice.");
        Answer earlier = q.answers.get(u.deviceId);
        boolean firstAnswer = choice < 2 && (earlier == null || earlier.choice() == 2);
        if (firstAnswer) {
            if (u.answersLeft <= 0)
                throw new ApiError(ANSWER_LIMIT);
            u.answersLeft--;
            u.score += ANSWER_POINTS;
        }
        q.answers.put(u.deviceId, new Answer(choice, now(), u.country));
        return obj("code", 200, "score", u.score, "answerLimit", u.answersLeft, "answers", answersJson(q));
    }

    private Map<String, Object> postQuestion(Params p) {
        User u = userOf(p);
        String text = p.str("question");
        String choice1 = p.str("choice1");
        String choice2 = p.str("choice2");
        if (u.asksLeft <= 0)
            throw new ApiError(ASK_LIMIT);
        Question q = new Question(questions.size() + 1, u, now(), text, choice1, choice2);
        questions.add(q);
        u.asksLeft--;
        u.score += ASK_POINTS;
        return obj("code", 200, "id", q.id, "score", u.score, "questionLimit", u.asksLeft);
    }

    private Map<String, Object> voteQuestion(Params p) {
        User u = userOf(p);
        Question q = questionOf(p);
        Vote v = new Vote(vote(p), now());
        q.votes.put(u.deviceId, v);
        return obj("code", 200, "votes", votesJson(q.votes), "myVote", v.value(), "myVoteCreatedDateTime", v.time());
    }

    /** type: 0 overall, 1 annual, 2 monthly, 3 weekly, 4 daily; most answered first. */
    private Map<String, Object> topQuestions(Params p) {
        int type = p.integer("type", 0);
        if (type < 0 || type >= PERIOD_DAYS.length)
            throw new ApiError("Invalid type.");
        long since = type == 0 ? Long.MIN_VALUE : now() - PERIOD_DAYS[type] * 86400L;
        String country = countryParam(p);
        List<Question> top = questionsWhere(
                q -> q.created >= since && (country.equals("global") || country.equals(q.asker.country)),
                MOST_ANSWERED_FIRST);
        return withCode(questionList(top, p, p.str("deviceId", "")));
    }

    /** type: 0 asked, 1 answered (choice 0 or 1), 2 liked (vote 0); newest first by that date. */
    private Map<String, Object> myQuestions(Params p) {
        String device = deviceOf(p);
        User u = usersByDevice.get(device);
        int type = p.integer("type", 0);
        List<Question> mine = switch (type) {
            case 0 -> questionsWhere(q -> q.asker == u, RECENT_FIRST);
            case 1 -> questionsWhere(q -> q.answers.containsKey(device) && q.answers.get(device).choice() < 2,
                    Comparator.comparingLong((Question q) -> q.answers.get(device).time())
                            .thenComparingInt(q -> q.id).reversed());
            case 2 -> questionsWhere(q -> q.votes.containsKey(device) && q.votes.get(device).value() == 0,
                    Comparator.comparingLong((Question q) -> q.votes.get(device).time())
                            .thenComparingInt(q -> q.id).reversed());
            default -> throw new ApiError("Invalid type.");
        };
        return withCode(questionList(mine, p, device));
    }

    // ---- comment calls ----

    private Map<String, Object> getComments(Params p) {
        Question q = questionOf(p);
        String device = p.str("deviceId", "");
        int replyCount = p.integer("replyCount", 0);
        return withCode(list(newestFirst(q.comments), p.integer("from"), p.integer("to"),
                c -> commentJson(c, device, replyCount)));
    }

    /** The comment must be a top-level comment of the question. */
    private Comment topCommentOf(Params p, Question q) {
        Comment c = commentOf(p);
        if (c.question != q || c.parent != null)
            throw new ApiError("Comment not found.");
        return c;
    }

    private Map<String, Object> getCommentsReplies(Params p) {
        Question q = questionOf(p);
        Comment c = topCommentOf(p, q);
        String device = p.str("deviceId", "");
        return withCode(list(c.replies, p.integer("from"), p.integer("to"), r -> commentJson(r, device, 0)));
    }

    private Map<String, Object> postComment(Params p) {
        User u = userOf(p);
        Question q = questionOf(p);
        Comment c = new Comment(nextCommentId++, q, null, u, now(), p.str("comment"));
        q.comments.add(c);
        comments.put(c.id, c);
        return withCode(commentJson(c, u.deviceId, 0));
    }

    private Map<String, Object> postCommentReply(Params p) {
        User u = userOf(p);
        Question q = questionOf(p);
        Comment parent = topCommentOf(p, q);
        Comment reply = new Comment(nextCommentId++, q, parent, u, now(), p.str("comment"));
        parent.replies.add(reply);
        comments.put(reply.id, reply);
        return obj("code", 200, "id", reply.id);
    }

    private Map<String, Object> voteComment(Params p) {
        User u = userOf(p);
        Comment c = commentOf(p);
        Vote v = new Vote(vote(p), now());
        c.votes.put(u.deviceId, v);
        return obj("code", 200, "votes", votesJson(c.votes), "myVote", v.value());
    }

    // ---- user lists ----

    /** Users by score (highest first, ties by id); national lists hold that country's users. */
    private Map<String, Object> topUsers(Params p) {
        String country = countryParam(p);
        User me = usersByDevice.get(p.str("deviceId", ""));
        List<User> ranked = new ArrayList<>();
        for (User u : users)
            if (country.equals("global") || country.equals(u.country))
                ranked.add(u);
        ranked.sort(Comparator.comparingInt((User u) -> -u.score).thenComparingInt(u -> u.id));
        Map<String, Object> m = obj("code", 200, "userRank", ranked.indexOf(me) + 1);
        m.putAll(list(ranked, p.integer("from"), p.integer("to"), StubServer::userJson));
        return m;
    }

    /** A user's public fields and the questions they asked (order 0: recent, 1: most answered). */
    private Map<String, Object> getPublicInfo(Params p) {
        User u = userById(p.integer("userId"));
        int order = p.integer("order", 0);
        List<Question> asked = questionsWhere(q -> q.asker == u, order == 1 ? MOST_ANSWERED_FIRST : RECENT_FIRST);
        Map<String, Object> m = withCode(userJson(u));
        m.put("questions", questionList(asked, p, p.str("deviceId", "")));
        return m;
    }

    // ---- images ----

    static {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
    }

    /** Avatar: 64x64, transparent with one filled circle. Flag: 48x32, one filled rectangle. */
    private static byte[] png(String key, boolean flag) {
        int width = flag ? 48 : 64;
        int height = flag ? 32 : 64;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colourOf(key));
        if (flag)
            g.fillRect(0, 0, width, height);
        else
            g.fillOval(2, 2, width - 4, height - 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A fairly saturated, not-too-light colour derived from the string. */
    private static Color colourOf(String key) {
        int h = key.hashCode() * 0x9E3779B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        float hue = (h & 0xFFFF) / 65536f;
        float saturation = 0.55f + ((h >>> 16) & 0xFF) / 255f * 0.45f;
        float brightness = 0.50f + ((h >>> 24) & 0xFF) / 255f * 0.35f;
        return Color.getHSBColor(hue, saturation, brightness);
    }

    // ---- JSON writer ----

    /** Writes maps (in their order), strings, numbers, booleans and null. */
    private static final class Json {
        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map<?, ?> map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    if (!first)
                        sb.append(',');
                    first = false;
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                quote(sb, value.toString());
            }
        }

        private static void quote(StringBuilder sb, String s) {
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"' -> sb.append("\\\"");
                    case '\\' -> sb.append("\\\\");
                    case '\n' -> sb.append("\\n");
                    case '\r' -> sb.append("\\r");
                    case '\t' -> sb.append("\\t");
                    case '\b' -> sb.append("\\b");
                    case '\f' -> sb.append("\\f");
                    default -> {
                        if (c < 0x20 || c == '\u2028' || c == '\u2029')
                            sb.append(String.format("\\u%04x", (int) c));
                        else
                            sb.append(c);
                    }
                }
            }
            sb.append('"');
        }
    }
}
