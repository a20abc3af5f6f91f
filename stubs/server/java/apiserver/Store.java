// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The seed (read-only, indexed by id) and everything the server learns while it runs: users and
 * their tokens, OTPs, joined classrooms, notes, likes, bookmarks, access logs, feedback and
 * orders. Handlers lock the store (synchronized (store)) around anything that reads and then
 * changes this state.
 */
final class Store {

    static final String SEED = "/apiserver/seed.json";

    final JsonNode seed;

    // ------------------------------------------------------------------ seed indexes
    final Map<Long, JsonNode> categoryOfExam = new HashMap<>();
    final Map<Long, JsonNode> exams = new LinkedHashMap<>();
    final Map<Long, JsonNode> attempts = new HashMap<>();
    final Map<Long, JsonNode> examOfAttempt = new HashMap<>();
    final Map<Long, JsonNode> subjects = new HashMap<>();
    final Map<Long, JsonNode> examOfSubject = new HashMap<>();
    final Map<Long, JsonNode> units = new HashMap<>();
    final Map<Long, JsonNode> subjectOfUnit = new HashMap<>();
    final Map<Long, JsonNode> professors = new HashMap<>();
    final Map<Long, JsonNode> classrooms = new LinkedHashMap<>();
    final Map<Long, JsonNode> sections = new HashMap<>();
    final Map<Long, JsonNode> lectures = new HashMap<>();
    final Map<Long, JsonNode> classroomOfLecture = new HashMap<>();
    final Map<Long, JsonNode> sectionOfLecture = new HashMap<>();
    final Map<Long, JsonNode> attachments = new HashMap<>();
    final Map<Long, JsonNode> articles = new LinkedHashMap<>();
    final Map<Long, JsonNode> categoryOfArticle = new HashMap<>();
    final Map<Long, JsonNode> quickBits = new LinkedHashMap<>();
    final Map<Long, JsonNode> plans = new LinkedHashMap<>();

    // ------------------------------------------------------------------ run-time state
    static final class Attempt {
        final long id;
        final long attemptId;
        boolean selected;

        Attempt(long id, long attemptId) {
            this.id = id;
            this.attemptId = attemptId;
        }
    }

    static final class User {
        final long id;
        String firstName;
        String lastName;
        String email;
        String phoneNumber;
        String password;
        boolean phoneNumberVerified;
        String location;
        String imageUrl;
        String sourceType;
        String sourceUserId;
        final List<Attempt> attempts = new ArrayList<>();
        final Set<Long> joinedClassrooms = new HashSet<>();
        /** plan ids bought through paid orders */
        final Set<Long> boughtPlans = new HashSet<>();
        String phoneOtp;
        int resendsLeft;
        String resetOtp;
        String deviceToken;
        String devicePlatform;
        String deviceExamId;

        User(long id) {
            this.id = id;
        }
    }

    static final class Note {
        final long id;
        final long userId;
        final long lectureId;
        String description;
        long videoTime;
        String imageUrl;

        Note(long id, long userId, long lectureId) {
            this.id = id;
            this.userId = userId;
            this.lectureId = lectureId;
        }
    }

    static final class Order {
        final long id;
        final String txnid;
        final long userId;
        final long attemptId;
        final String amount;
        final String couponCode;
        final java.math.BigDecimal couponDiscount;
        final List<Long> planIds;
        final long createdAt;
        /** "pending", "paid" or "failed" */
        String status = "pending";
        long paidAt;

        Order(long id, String txnid, long userId, long attemptId, String amount, String couponCode,
              java.math.BigDecimal couponDiscount, List<Long> planIds) {
            this.id = id;
            this.txnid = txnid;
            this.userId = userId;
            this.attemptId = attemptId;
            this.amount = amount;
            this.couponCode = couponCode;
            this.couponDiscount = couponDiscount;
            this.planIds = planIds;
            this.createdAt = System.currentTimeMillis() / 1000;
        }
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> accessTokens = new HashMap<>();
    final Map<String, Long> refreshTokens = new HashMap<>();
    final Map<Long, Note> notes = new LinkedHashMap<>();
    final Map<Long, Set<Long>> likes = new HashMap<>();
    final Map<Long, Set<Long>> bookmarks = new HashMap<>();
    final Map<Long, Integer> views = new HashMap<>();
    /** every accepted access log, with the uploading user's id under "uploadedBy" */
    final List<ObjectNode> accessLogs = new ArrayList<>();
    /** join/leave reasons, lecture reports, feedback forms, app feedback and NPS, each tagged with "kind" */
    final List<ObjectNode> feedback = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    /** what the server "sent" by SMS or e-mail, oldest first */
    final List<String> outbox = new CopyOnWriteArrayList<>();
    volatile boolean paid;

    private long nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    Store() throws IOException {
        InputStream in = Store.class.getResourceAsStream(SEED);
        if (in == null) {
            throw new IOException(SEED + " is not on the class path");
        }
        try {
            seed = Reply.JSON.readTree(in);
        } finally {
            in.close();
        }
        index();
    }

    private void index() {
        for (JsonNode category : seed.path("examCategories")) {
            for (JsonNode exam : category.path("exams")) {
                long examId = exam.path("id").asLong();
                exams.put(examId, exam);
                categoryOfExam.put(examId, category);
                for (JsonNode attempt : exam.path("examAttempts")) {
                    attempts.put(attempt.path("id").asLong(), attempt);
                    examOfAttempt.put(attempt.path("id").asLong(), exam);
                }
                for (JsonNode subject : exam.path("subjects")) {
                    subjects.put(subject.path("id").asLong(), subject);
                    examOfSubject.put(subject.path("id").asLong(), exam);
                    for (JsonNode unit : subject.path("units")) {
                        units.put(unit.path("id").asLong(), unit);
                        subjectOfUnit.put(unit.path("id").asLong(), subject);
                    }
                }
            }
        }
        for (JsonNode professor : seed.path("professors")) {
            professors.put(professor.path("id").asLong(), professor);
        }
        for (JsonNode classroom : seed.path("classrooms")) {
            classrooms.put(classroom.path("id").asLong(), classroom);
            for (JsonNode section : classroom.path("sections")) {
                sections.put(section.path("id").asLong(), section);
                for (JsonNode lecture : section.path("lectures")) {
                    lectures.put(lecture.path("id").asLong(), lecture);
                    classroomOfLecture.put(lecture.path("id").asLong(), classroom);
                    sectionOfLecture.put(lecture.path("id").asLong(), section);
                }
            }
            for (JsonNode attachment : classroom.path("attachments")) {
                attachments.put(attachment.path("id").asLong(), attachment);
            }
        }
        for (JsonNode category : seed.path("articleCategories")) {
            for (JsonNode article : category.path("articles")) {
                articles.put(article.path("id").asLong(), article);
                categoryOfArticle.put(article.path("id").asLong(), category);
                views.put(article.path("id").asLong(), article.path("viewCount").asInt());
            }
        }
        for (JsonNode bit : seed.path("quickBits")) {
            quickBits.put(bit.path("id").asLong(), bit);
        }
        for (JsonNode plan : seed.path("plans")) {
            plans.put(plan.path("id").asLong(), plan);
        }
    }

    // ------------------------------------------------------------------ ids, tokens, codes
    synchronized long nextId() {
        return ++nextId;
    }

    synchronized String issueAccessToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, user.id);
        return token;
    }

    synchronized String issueRefreshToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(token, user.id);
        return token;
    }

    synchronized User userForToken(String token) {
        Long id = token == null ? null : accessTokens.get(token);
        return id == null ? null : users.get(id);
    }

    /** A new 6-digit one-time password. */
    String newOtp() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** Stands in for sending an SMS or e-mail: the server's log and the outbox. */
    void send(String channel, String to, String text) {
        String line = channel + " to " + to + ": " + text;
        outbox.add(line);
        System.out.println("[apiserver] " + line);
    }

    // ------------------------------------------------------------------ users
    synchronized User userByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (User user : users.values()) {
            if (email.trim().equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    synchronized User userByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (User user : users.values()) {
            if (phone.trim().equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }

    synchronized User newUser() {
        User user = new User(nextId());
        user.resendsLeft = seed.path("otpResends").asInt(3);
        users.put(user.id, user);
        return user;
    }

    /** The user's attempt marked selected, or null. */
    static Attempt selectedAttempt(User user) {
        for (Attempt attempt : user.attempts) {
            if (attempt.selected) {
                return attempt;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ catalogue helpers
    JsonNode examOfUnit(long unitId) {
        JsonNode subject = subjectOfUnit.get(unitId);
        return subject == null ? null : examOfSubject.get(subject.path("id").asLong());
    }

    /**
     * Whether the user may join the classroom: the seed says so, or the user bought a plan for its
     * exam, subject or unit.
     */
    synchronized boolean canJoin(User user, JsonNode classroom) {
        if (classroom.path("canJoin").asBoolean()) {
            return true;
        }
        long unitId = classroom.path("unitId").asLong();
        JsonNode subject = subjectOfUnit.get(unitId);
        JsonNode exam = examOfUnit(unitId);
        for (Long planId : user.boughtPlans) {
            JsonNode plan = plans.get(planId);
            if (plan == null) {
                continue;
            }
            String level = plan.path("accessLevel").asText();
            if ("Exam".equals(level) && exam != null && plan.path("examId").asLong() == exam.path("id").asLong()
                    || "Subject".equals(level) && subject != null && plan.path("subjectId").asLong() == subject.path("id").asLong()
                    || "Unit".equals(level) && plan.path("unitId").asLong() == unitId) {
                return true;
            }
        }
        return false;
    }

    /** Whether the user may stream the lecture: it is public or the user joined its classroom. */
    synchronized boolean canWatch(User user, long lectureId) {
        JsonNode lecture = lectures.get(lectureId);
        if (lecture == null) {
            return false;
        }
        return lecture.path("isPublic").asBoolean()
                || user.joinedClassrooms.contains(classroomOfLecture.get(lectureId).path("id").asLong());
    }

    synchronized int joinedCount(JsonNode classroom) {
        int count = classroom.path("joinedStudentCount").asInt();
        long id = classroom.path("id").asLong();
        for (User user : users.values()) {
            if (user.joinedClassrooms.contains(id)) {
                count++;
            }
        }
        return count;
    }

    synchronized List<Note> notesOf(User user, long lectureId) {
        List<Note> list = new ArrayList<>();
        for (Note note : notes.values()) {
            if (note.userId == user.id && note.lectureId == lectureId) {
                list.add(note);
            }
        }
        return list;
    }

    /** Access logs of a user, newest first by their time "t". */
    synchronized List<ObjectNode> logsOf(User user) {
        List<ObjectNode> list = new ArrayList<>();
        for (ObjectNode log : accessLogs) {
            if (log.path("uploadedBy").asLong() == user.id) {
                list.add(log);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.path("t").asLong(), a.path("t").asLong()));
        return list;
    }

    synchronized Set<Long> usersOf(Map<Long, Set<Long>> map, long articleId) {
        Set<Long> set = map.get(articleId);
        if (set == null) {
            set = new HashSet<>();
            map.put(articleId, set);
        }
        return set;
    }
}
