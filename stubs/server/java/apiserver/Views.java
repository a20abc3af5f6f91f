// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * The JSON shapes shared by several answers, named as the app's models name their properties:
 * users (models/user/User), exams, subjects, units and classroom cards (models/exam, models/Subject,
 * models/Unit, models/professor/Classroom), the full classroom (database/tables/ClassroomDownloaded
 * with ChapterDownloaded and LectureDownloadStatus) and articles (models/resources/Article).
 * Relative media paths of the seed become absolute URLs on the base the client used.
 */
final class Views {

    private final Store store;

    Views(Store store) {
        this.store = store;
    }

    static String absolute(String base, String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }

    static ArrayNode images(String base, JsonNode images) {
        ArrayNode list = Reply.array();
        for (JsonNode image : images) {
            list.addObject().put("type", image.path("type").asText()).put("url", absolute(base, image.path("url").asText()));
        }
        return list;
    }

    // ------------------------------------------------------------------ users
    /**
     * models/user/User; tokens only when given (sign-in and sign-up answers).
     */
    ObjectNode user(Store.User user, String accessToken, String refreshToken) {
        ObjectNode node = Reply.object();
        node.put("id", user.id);
        node.put("firstName", user.firstName);
        node.put("lastName", user.lastName);
        node.put("email", user.email);
        node.put("phoneNumber", user.phoneNumber);
        node.put("phoneNumberVerified", user.phoneNumberVerified);
        node.put("location", user.location);
        ArrayNode images = node.putArray("images");
        if (user.imageUrl != null) {
            images.addObject().put("type", "small").put("url", user.imageUrl);
        }
        ArrayNode selected = node.putArray("selectedAttempts");
        for (Store.Attempt attempt : user.attempts) {
            JsonNode examAttempt = store.attempts.get(attempt.attemptId);
            JsonNode exam = store.examOfAttempt.get(attempt.attemptId);
            ObjectNode item = selected.addObject();
            item.put("id", attempt.id);
            item.put("examId", exam.path("id").asText());
            item.put("examAttemptId", String.valueOf(attempt.attemptId));
            item.put("examAttemptName", examAttempt.path("name").asText());
            item.put("examName", exam.path("displayName").asText());
            item.put("selected", attempt.selected);
            item.put("examCategoryName", store.categoryOfExam.get(exam.path("id").asLong()).path("displayName").asText());
        }
        if (accessToken != null) {
            ObjectNode token = node.putObject("oauth2AccessToken");
            token.put("access_token", accessToken);
            token.put("refresh_token", refreshToken);
            token.put("expires_in", 30L * 24 * 3600);
        }
        return node;
    }

    // ------------------------------------------------------------------ exams, subjects, units
    ArrayNode examAttempts(JsonNode exam) {
        ArrayNode list = Reply.array();
        for (JsonNode attempt : exam.path("examAttempts")) {
            list.addObject().put("id", attempt.path("id").asLong()).put("name", attempt.path("name").asText());
        }
        return list;
    }

    /** models/exam/Exam: the exam, its attempts and its subjects with their units. */
    ObjectNode exam(String base, JsonNode exam) {
        ObjectNode node = Reply.object();
        node.put("id", exam.path("id").asLong());
        node.put("displayName", exam.path("displayName").asText());
        node.set("examAttempts", examAttempts(exam));
        ArrayNode subjects = node.putArray("subjects");
        for (JsonNode subject : exam.path("subjects")) {
            subjects.add(subject(base, null, subject, false));
        }
        return node;
    }

    /** models/Subject; with classrooms, each unit lists its classroom cards for the user. */
    ObjectNode subject(String base, Store.User user, JsonNode subject, boolean withClassrooms) {
        ObjectNode node = Reply.object();
        node.put("id", subject.path("id").asLong());
        node.put("displayName", subject.path("displayName").asText());
        node.set("images", images(base, subject.path("images")));
        ArrayNode units = node.putArray("units");
        for (JsonNode unit : subject.path("units")) {
            units.add(unit(base, user, unit, withClassrooms, false));
        }
        return node;
    }

    /** models/Unit: id, displayName, unitStat, optionally its subject and classroom cards. */
    ObjectNode unit(String base, Store.User user, JsonNode unit, boolean withClassrooms, boolean withSubject) {
        long unitId = unit.path("id").asLong();
        ObjectNode node = Reply.object();
        node.put("id", unitId);
        node.put("displayName", unit.path("displayName").asText());
        int classroomCount = 0;
        int chapterCount = 0;
        int duration = 0;
        int joined = 0;
        for (JsonNode classroom : store.classrooms.values()) {
            if (classroom.path("unitId").asLong() == unitId) {
                classroomCount++;
                chapterCount += classroom.path("sections").size();
                duration += duration(classroom);
                joined += store.joinedCount(classroom);
            }
        }
        ObjectNode stat = node.putObject("unitStat");
        stat.put("joinedStudentCount", joined);
        stat.put("chapterCount", chapterCount);
        stat.put("contentDuration", duration);
        stat.put("unitCount", 1);
        stat.put("classroomCount", classroomCount);
        if (withSubject) {
            JsonNode subject = store.subjectOfUnit.get(unitId);
            node.putObject("subject").put("id", subject.path("id").asLong()).put("displayName", subject.path("displayName").asText());
        }
        if (withClassrooms) {
            ArrayNode cards = node.putArray("classrooms");
            for (JsonNode classroom : store.classrooms.values()) {
                if (classroom.path("unitId").asLong() == unitId) {
                    cards.add(classroomCard(base, classroom, false));
                }
            }
        }
        return node;
    }

    // ------------------------------------------------------------------ classrooms
    static int duration(JsonNode classroom) {
        int seconds = 0;
        for (JsonNode section : classroom.path("sections")) {
            for (JsonNode lecture : section.path("lectures")) {
                seconds += lecture.path("duration").asInt();
            }
        }
        return seconds;
    }

    ObjectNode professor(String base, JsonNode professor) {
        ObjectNode node = Reply.object();
        node.put("id", professor.path("id").asLong());
        node.put("name", professor.path("firstName").asText() + " " + professor.path("lastName").asText());
        node.put("firstName", professor.path("firstName").asText());
        node.put("lastName", professor.path("lastName").asText());
        node.put("email", professor.path("email").asText());
        node.put("city", professor.path("city").asText());
        node.put("description", professor.path("description").asText());
        node.set("images", images(base, professor.path("images")));
        return node;
    }

    ObjectNode classroomStat(JsonNode classroom) {
        ObjectNode stat = Reply.object();
        stat.put("joinedStudentCount", store.joinedCount(classroom));
        stat.put("reviewCount", classroom.path("reviewCount").asInt());
        stat.put("contentDuration", duration(classroom));
        stat.put("overallRating", classroom.path("overallRating").asInt());
        stat.put("watchingCount", 0);
        return stat;
    }

    /**
     * models/professor/Classroom, the card of a classroom in unit lists and continue watching.
     * Its name is its unit's name, as the classroom screen titles it.
     */
    ObjectNode classroomCard(String base, JsonNode classroom, boolean withUnitSubject) {
        long unitId = classroom.path("unitId").asLong();
        JsonNode unit = store.units.get(unitId);
        JsonNode professor = store.professors.get(classroom.path("professorId").asLong());
        ObjectNode node = Reply.object();
        node.put("id", classroom.path("id").asLong());
        node.put("name", unit.path("displayName").asText());
        node.put("language", classroom.path("language").asText());
        node.put("complete", false);
        node.put("isNew", classroom.path("isNew").asBoolean());
        node.put("chatEnabled", classroom.path("chatEnabled").asBoolean());
        node.put("expiringAt", 0);
        ObjectNode status = node.putObject("status");
        status.put("publishStatus", "published");
        if (classroom.hasNonNull("suspendedFrom")) {
            status.put("suspendedFrom", classroom.path("suspendedFrom").asText());
        } else {
            status.putNull("suspendedFrom");
        }
        status.put("approved", true);
        status.put("viewableToClient", true);
        node.set("classroomStat", classroomStat(classroom));
        node.set("professor", professor(base, professor));
        ObjectNode unitNode = node.putObject("unit");
        unitNode.put("id", unitId);
        unitNode.put("displayName", unit.path("displayName").asText());
        if (withUnitSubject) {
            JsonNode subject = store.subjectOfUnit.get(unitId);
            unitNode.putObject("subject").put("id", subject.path("id").asLong()).put("displayName", subject.path("displayName").asText());
        }
        node.set("images", images(base, professor.path("images")));
        return node;
    }

    static ObjectNode idName(JsonNode node) {
        return Reply.object().put("id", node.path("id").asLong()).put("displayName", node.path("displayName").asText());
    }

    /**
     * database/tables/ClassroomDownloaded as the classroom screen loads it, for this user: the
     * join flags, the sections with their lectures (watched state from the user's access logs,
     * note counts from the user's notes) and the attachments.
     */
    ObjectNode classroom(String base, Store.User user, JsonNode classroom) {
        long classroomId = classroom.path("id").asLong();
        long unitId = classroom.path("unitId").asLong();
        JsonNode unit = store.units.get(unitId);
        JsonNode subject = store.subjectOfUnit.get(unitId);
        JsonNode exam = store.examOfUnit(unitId);
        JsonNode professor = store.professors.get(classroom.path("professorId").asLong());
        String name = unit.path("displayName").asText();

        ObjectNode node = Reply.object();
        node.put("id", classroomId);
        node.put("language", classroom.path("language").asText());
        node.put("about", classroom.path("about").asText());
        node.put("description", classroom.path("description").asText());
        node.put("subscriptionLevel", classroom.path("subscriptionLevel").asText());
        node.put("hasJoined", user.joinedClassrooms.contains(classroomId));
        node.put("canJoin", store.canJoin(user, classroom));
        node.put("isChatEnabled", classroom.path("chatEnabled").asBoolean());
        node.put("isRecommended", false);
        node.put("ignoreUsage", false);
        node.put("subscriptionEndTime", 0);
        Store.Attempt selected = Store.selectedAttempt(user);
        node.put("examAttemptId", selected == null ? 0 : selected.attemptId);
        node.put("proferssorId", professor.path("id").asLong());
        node.put("professorName", professor.path("firstName").asText() + " " + professor.path("lastName").asText());
        node.set("subject", idName(subject));
        node.set("unit", idName(unit));
        node.set("exam", idName(exam));
        node.set("classroomStat", classroomStat(classroom));
        node.set("professor", professor(base, professor));

        java.util.Set<Long> watched = new java.util.HashSet<>();
        for (ObjectNode log : store.logsOf(user)) {
            watched.add(log.path("lectureId").asLong());
        }
        ArrayNode sections = node.putArray("sections");
        int sectionOrder = 0;
        for (JsonNode section : classroom.path("sections")) {
            ObjectNode sectionNode = sections.addObject();
            sectionNode.put("id", section.path("id").asLong());
            sectionNode.put("name", section.path("name").asText());
            sectionNode.put("sortOrder", sectionOrder);
            sectionNode.put("classroomId", classroomId);
            sectionNode.put("classromName", name);
            ArrayNode lectures = sectionNode.putArray("lectures");
            int lectureOrder = 0;
            for (JsonNode lecture : section.path("lectures")) {
                long lectureId = lecture.path("id").asLong();
                ObjectNode item = lectures.addObject();
                item.put("id", lectureId);
                item.put("name", lecture.path("name").asText());
                item.put("duration", lecture.path("duration").asLong());
                item.put("isPublic", lecture.path("isPublic").asBoolean());
                item.put("watchedState", watched.contains(lectureId) ? 1 : 0);
                item.put("classroomId", classroomId);
                item.put("classroomName", name);
                item.put("sectionId", section.path("id").asLong());
                item.put("sectionName", section.path("name").asText());
                item.put("sectionOrder", sectionOrder);
                item.put("lectureOrder", lectureOrder++);
                item.put("examId", exam.path("id").asLong());
                item.put("imageUrl", absolute(base, "media/images/lecture-" + lectureId + ".png"));
                item.put("notesCount", store.notesOf(user, lectureId).size());
                item.put("attachmentCount", lectureAttachmentCount(classroom, lectureId));
            }
            sectionOrder++;
        }
        node.set("attachments", attachments(base, classroom));
        return node;
    }

    private static int lectureAttachmentCount(JsonNode classroom, long lectureId) {
        int count = 0;
        for (JsonNode attachment : classroom.path("attachments")) {
            if (attachment.path("linkType").asInt() == 2 && attachment.path("linkId").asLong() == lectureId) {
                count++;
            }
        }
        return count;
    }

    /**
     * models/classroom/Attachments: the classroom's attachments grouped by what they belong to
     * (linkType 0 classroom, 1 section, 2 lecture, as models/classroom/Attachment numbers them).
     */
    ObjectNode attachments(String base, JsonNode classroom) {
        ObjectNode node = Reply.object();
        ArrayNode lecture = node.putArray("lecture");
        ArrayNode section = node.putArray("section");
        ArrayNode whole = node.putArray("classroom");
        String unitName = store.units.get(classroom.path("unitId").asLong()).path("displayName").asText();
        for (JsonNode attachment : classroom.path("attachments")) {
            int linkType = attachment.path("linkType").asInt();
            long linkId = linkType == 0 ? classroom.path("id").asLong() : attachment.path("linkId").asLong();
            String entityName = linkType == 2 ? store.lectures.get(linkId).path("name").asText()
                    : linkType == 1 ? store.sections.get(linkId).path("name").asText() : unitName;
            String url = absolute(base, "media/attachments/" + attachment.path("id").asLong() + ".pdf");
            ObjectNode item = Reply.object();
            item.put("id", attachment.path("id").asLong());
            item.put("linkId", linkId);
            item.put("linkType", linkType);
            item.put("name", attachment.path("name").asText());
            item.put("downloadLink", url);
            item.put("url", url);
            item.put("size", Media.pdf(attachment.path("name").asText()).length);
            item.put("mimeType", "application/pdf");
            item.put("entityName", entityName);
            (linkType == 2 ? lecture : linkType == 1 ? section : whole).add(item);
        }
        return node;
    }

    ObjectNode note(Store.Note note) {
        ObjectNode node = Reply.object();
        node.put("id", note.id);
        node.put("lectureId", note.lectureId);
        node.put("lectureName", store.lectures.get(note.lectureId).path("name").asText());
        node.put("description", note.description);
        node.put("videoTime", note.videoTime);
        node.put("imageUrl", note.imageUrl);
        return node;
    }

    ArrayNode notes(List<Store.Note> notes) {
        ArrayNode list = Reply.array();
        for (Store.Note note : notes) {
            list.add(note(note));
        }
        return list;
    }

    // ------------------------------------------------------------------ articles
    static long startOfDaySeconds(int dayOffset) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, dayOffset);
        return calendar.getTimeInMillis() / 1000;
    }

    ObjectNode articleStat(long articleId) {
        ObjectNode stat = Reply.object();
        stat.put("likeCount", store.articles.get(articleId).path("likeCount").asInt() + store.usersOf(store.likes, articleId).size());
        stat.put("viewCount", store.views.get(articleId));
        stat.put("bookmarkCount", store.usersOf(store.bookmarks, articleId).size());
        return stat;
    }

    /** models/resources/Article, with liked and bookmarked for the user. */
    ObjectNode article(String base, Store.User user, JsonNode article, boolean withContent) {
        long id = article.path("id").asLong();
        ObjectNode node = Reply.object();
        node.put("id", id);
        node.put("title", article.path("title").asText());
        node.put("subtitle", article.path("subtitle").asText());
        node.put("summary", article.path("summary").asText());
        if (withContent) {
            node.put("content", article.path("content").asText());
        }
        node.put("baseUri", base);
        node.put("uri", article.path("uri").asText());
        node.put("publishedDate", startOfDaySeconds(-article.path("daysAgo").asInt()) + 10 * 3600);
        node.put("liked", store.usersOf(store.likes, id).contains(user.id));
        node.put("bookmarked", store.usersOf(store.bookmarks, id).contains(user.id));
        node.set("articleStat", articleStat(id));
        node.set("images", images(base, article.path("images")));
        return node;
    }
}
