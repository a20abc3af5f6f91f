// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Study content: exams, subjects, units, classrooms (join, leave, attachments, notes), lecture
 * streams, professors, continue watching, access logs, the mapping of old ids, and the media files
 * (HLS playlists, keys and chunks; attachment PDFs; images), which are public like a CDN.
 */
final class ClassroomHandlers {

    private static final String API = "/api/v1/";

    private final Store store;
    private final Views views;

    private ClassroomHandlers(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    static void register(Router router, Store store, Views views) {
        ClassroomHandlers h = new ClassroomHandlers(store, views);
        router.open("GET", API + "exams", h::exams)
                .secured("GET", API + "exams/{id}", h::exam)
                .secured("GET", API + "exams/{id}/continue-watching", h::continueWatching)
                .secured("GET", API + "subjects/{id}", h::subject)
                .secured("GET", API + "subjects/{id}/units", h::subjectWithClassrooms)
                .secured("GET", API + "units/{id}", h::unit)
                .secured("GET", API + "professors/{id}/units/{unitId}", h::professor)
                .secured("GET", API + "classrooms/feedback-reasons", h::joinFeedbackReasons)
                .secured("GET", API + "classrooms/{id}", h::classroom)
                .secured("POST", API + "classrooms/{id}/join", h::join)
                .secured("POST", API + "classrooms/{id}/leave", h::leave)
                .secured("GET", API + "classrooms/{id}/attachments", h::attachments)
                .secured("GET", API + "classrooms/{id}/notes", h::classroomNotes)
                .secured("GET", API + "lectures/feedback-reasons", h::lectureFeedbackReasons)
                .secured("POST", API + "lectures/feedback", h::lectureFeedback)
                .secured("GET", API + "lectures/{id}", h::lecture)
                .secured("POST", API + "lectures/{id}/notes", h::createNote)
                .secured("POST", API + "notes/bulk", h::bulkNotes)
                .secured("PUT", API + "notes/{id}", h::updateNote)
                .secured("DELETE", API + "notes/{id}", h::deleteNote)
                .secured("POST", API + "access-logs", h::accessLogs)
                .secured("POST", API + "mappings/classrooms", h::classroomMapping)
                .secured("POST", API + "mappings/lectures", h::lectureMapping)
                .open("GET", "/media/lectures/{id}/{quality}/{file}", h::lectureMedia)
                .open("GET", "/media/attachments/{file}", h::attachmentFile)
                .open("GET", "/media/images/{file}", h::image);
    }

    private static long id(Call call) {
        return call.param("id");
    }

    // ------------------------------------------------------------------ exams, subjects, units
    /** models/exam/ExamCategory[]: every category with its exams and their attempts. */
    private Reply exams(Call call) {
        ArrayNode categories = Reply.array();
        for (JsonNode category : store.seed.path("examCategories")) {
            ObjectNode node = categories.addObject();
            node.put("id", category.path("id").asLong());
            node.put("displayName", category.path("displayName").asText());
            ArrayNode exams = node.putArray("exams");
            for (JsonNode exam : category.path("exams")) {
                exams.add(views.exam(call.base, exam));
            }
        }
        return Reply.ok(categories);
    }

    /** models/exam/Exam: the exam's attempts and subjects (GET_ALL_SUBJECTS). */
    private Reply exam(Call call) {
        JsonNode exam = store.exams.get(id(call));
        return exam == null ? Reply.error(404, "No such exam") : Reply.ok(views.exam(call.base, exam));
    }

    /** models/Subject with its units (GET_ALL_UNITS). */
    private Reply subject(Call call) {
        JsonNode subject = store.subjects.get(id(call));
        if (subject == null) {
            return Reply.error(404, "No such subject");
        }
        synchronized (store) {
            return Reply.ok(views.subject(call.base, call.user, subject, false));
        }
    }

    /** models/Subject whose units carry their classroom cards (GET_UNITS_WITH_CLASSROOM). */
    private Reply subjectWithClassrooms(Call call) {
        JsonNode subject = store.subjects.get(id(call));
        if (subject == null) {
            return Reply.error(404, "No such subject");
        }
        synchronized (store) {
            return Reply.ok(views.subject(call.base, call.user, subject, true));
        }
    }

    /** models/Unit with its subject and classroom cards (GET_ALL_CLASSROOMS). */
    private Reply unit(Call call) {
        JsonNode unit = store.units.get(id(call));
        if (unit == null) {
            return Reply.error(404, "No such unit");
        }
        synchronized (store) {
            return Reply.ok(views.unit(call.base, call.user, unit, true, true));
        }
    }

    /**
     * models/professorDetail/ProfessorDetail: the professor's summary and the professor's
     * classrooms in other units.
     */
    private Reply professor(Call call) {
        JsonNode professor = store.professors.get(id(call));
        if (professor == null) {
            return Reply.error(404, "No such professor");
        }
        long unitId = call.param("unitId");
        ObjectNode detail = Reply.object();
        detail.put("summary", professor.path("summary").asText());
        ArrayNode classrooms = detail.putArray("classrooms");
        for (JsonNode classroom : store.classrooms.values()) {
            if (classroom.path("professorId").asLong() == professor.path("id").asLong()
                    && classroom.path("unitId").asLong() != unitId) {
                ObjectNode item = classrooms.addObject();
                item.put("id", classroom.path("id").asLong());
                item.set("unit", views.unit(call.base, call.user, store.units.get(classroom.path("unitId").asLong()), false, true));
            }
        }
        return Reply.ok(detail);
    }

    // ------------------------------------------------------------------ classrooms
    private Reply classroom(Call call) {
        JsonNode classroom = store.classrooms.get(id(call));
        if (classroom == null) {
            return Reply.error(404, "No such classroom");
        }
        synchronized (store) {
            return Reply.ok(views.classroom(call.base, call.user, classroom));
        }
    }

    /** models/classroom/FeedbackReasons[] offered when joining or leaving. */
    private Reply joinFeedbackReasons(Call call) {
        return Reply.ok(store.seed.path("joinFeedbackReasons"));
    }

    private boolean hasReasons(JsonNode body) {
        for (JsonNode reason : body.path("feedbackReasons")) {
            if (reason.path("reasonId").asLong() != 0) {
                return true;
            }
        }
        return false;
    }

    private void keepFeedback(String kind, Call call, long classroomId) {
        ObjectNode entry = Reply.object();
        entry.put("kind", kind);
        entry.put("userId", call.user.id);
        entry.put("classroomId", classroomId);
        entry.set("body", call.json());
        store.feedback.add(entry);
    }

    /**
     * models/classroom/JoinClassroom {leaveClassroomId, comment, feedbackReasons[{reasonId}]}.
     * A classroom the user may not join answers 406; one already joined, 409 "Classroom Already
     * joined"; a second classroom in a unit where the user has one answers 409 until the post
     * carries reasons, which leaves the other classroom. Answers the classroom as the user now
     * sees it.
     */
    private Reply join(Call call) {
        JsonNode classroom = store.classrooms.get(id(call));
        if (classroom == null) {
            return Reply.error(404, "No such classroom");
        }
        long classroomId = classroom.path("id").asLong();
        synchronized (store) {
            Store.User user = call.user;
            if (user.joinedClassrooms.contains(classroomId)) {
                return Reply.error(409, "Classroom Already joined");
            }
            if (!store.canJoin(user, classroom)) {
                return Reply.error(406, "This classroom needs a plan");
            }
            List<Long> sameUnit = new ArrayList<>();
            for (Long joined : user.joinedClassrooms) {
                if (store.classrooms.get(joined).path("unitId").asLong() == classroom.path("unitId").asLong()) {
                    sameUnit.add(joined);
                }
            }
            if (!sameUnit.isEmpty()) {
                if (!hasReasons(call.json())) {
                    return Reply.error(409, "You have joined another classroom of this unit; tell us why you are switching");
                }
                user.joinedClassrooms.removeAll(sameUnit);
            }
            if (hasReasons(call.json())) {
                keepFeedback("classroom-switch", call, classroomId);
            }
            user.joinedClassrooms.add(classroomId);
            return Reply.ok(views.classroom(call.base, user, classroom));
        }
    }

    /** JoinClassroom with the reasons for leaving; answers the classroom as the user now sees it. */
    private Reply leave(Call call) {
        JsonNode classroom = store.classrooms.get(id(call));
        if (classroom == null) {
            return Reply.error(404, "No such classroom");
        }
        long classroomId = classroom.path("id").asLong();
        synchronized (store) {
            if (!call.user.joinedClassrooms.remove(classroomId)) {
                return Reply.error(400, "You have not joined this classroom");
            }
            keepFeedback("classroom-leave", call, classroomId);
            return Reply.ok(views.classroom(call.base, call.user, classroom));
        }
    }

    private Reply attachments(Call call) {
        JsonNode classroom = store.classrooms.get(id(call));
        return classroom == null ? Reply.error(404, "No such classroom") : Reply.ok(views.attachments(call.base, classroom));
    }

    /** models/classroom/LectureNotes[]: the user's notes on the classroom's lectures. */
    private Reply classroomNotes(Call call) {
        JsonNode classroom = store.classrooms.get(id(call));
        if (classroom == null) {
            return Reply.error(404, "No such classroom");
        }
        synchronized (store) {
            List<Store.Note> list = new ArrayList<>();
            for (Store.Note note : store.notes.values()) {
                if (note.userId == call.user.id && store.classroomOfLecture.get(note.lectureId) == classroom) {
                    list.add(note);
                }
            }
            return Reply.ok(views.notes(list));
        }
    }

    // ------------------------------------------------------------------ lectures and notes
    /**
     * models/classroom/LectureVideoNotesResponse: the lecture's HLS streams (one per quality)
     * and the user's notes. A locked lecture (not public, classroom not joined) answers 403.
     */
    private Reply lecture(Call call) {
        long lectureId = id(call);
        JsonNode lecture = store.lectures.get(lectureId);
        if (lecture == null) {
            return Reply.error(404, "No such lecture");
        }
        synchronized (store) {
            if (!store.canWatch(call.user, lectureId)) {
                return Reply.error(403, "Join the classroom to watch this lecture");
            }
            ObjectNode node = Reply.object();
            node.put("lectureId", lectureId);
            node.put("isConcurrentRestriction", false);
            ArrayNode streams = node.putArray("streams");
            for (Object[] quality : Media.QUALITIES) {
                ObjectNode video = streams.addObject();
                video.put("hlsUrl", Media.lectureFolder(call.base, lectureId, (String) quality[0]) + "chunklist.m3u8");
                video.put("videoHeight", (Integer) quality[1]);
                video.put("videoWidth", (Integer) quality[2]);
                video.put("videoBitrate", (String) quality[3]);
                video.put("audioBitrate", (String) quality[4]);
                video.put("fileSize", Media.streamSize());
            }
            node.set("notes", views.notes(store.notesOf(call.user, lectureId)));
            return Reply.ok(node);
        }
    }

    private Store.Note newNote(Call call, long lectureId, JsonNode body) {
        Store.Note note = new Store.Note(store.nextId(), call.user.id, lectureId);
        note.description = body.path("description").asText();
        note.videoTime = body.path("videoTime").asLong();
        note.imageUrl = body.hasNonNull("imageUrl") ? body.path("imageUrl").asText() : null;
        store.notes.put(note.id, note);
        return note;
    }

    /** models/classroom/LectureNotes {description, videoTime, ...}: answers the stored note with its id. */
    private Reply createNote(Call call) {
        long lectureId = id(call);
        if (!store.lectures.containsKey(lectureId)) {
            return Reply.error(404, "No such lecture");
        }
        if (call.text("description") == null) {
            return Reply.error(400, "Invalid note", "description", "Write the note");
        }
        synchronized (store) {
            return Reply.ok(views.note(newNote(call, lectureId, call.json())));
        }
    }

    /**
     * models/classroom/Notes {notes:[LectureNotes]}, notes written offline: each is stored as a new
     * note and the answer lists them in the same order with their ids.
     */
    private Reply bulkNotes(Call call) {
        JsonNode list = call.json().path("notes");
        synchronized (store) {
            for (JsonNode item : list) {
                if (!store.lectures.containsKey(item.path("lectureId").asLong()) || item.path("description").asText().isEmpty()) {
                    return Reply.error(400, "Invalid note", "notes", "Every note needs a lecture and a text");
                }
            }
            List<Store.Note> created = new ArrayList<>();
            for (JsonNode item : list) {
                created.add(newNote(call, item.path("lectureId").asLong(), item));
            }
            ObjectNode answer = Reply.object();
            answer.set("notes", views.notes(created));
            return Reply.ok(answer);
        }
    }

    private Store.Note ownNote(Call call) {
        Store.Note note = store.notes.get(id(call));
        return note != null && note.userId == call.user.id ? note : null;
    }

    private Reply updateNote(Call call) {
        synchronized (store) {
            Store.Note note = ownNote(call);
            if (note == null) {
                return Reply.error(404, "No such note");
            }
            if (call.text("description") == null) {
                return Reply.error(400, "Invalid note", "description", "Write the note");
            }
            note.description = call.text("description");
            if (call.json().has("videoTime")) {
                note.videoTime = call.json().path("videoTime").asLong();
            }
            return Reply.ok(views.note(note));
        }
    }

    /** models/classroom/NotesResponse {success, data}: the lecture's remaining notes. */
    private Reply deleteNote(Call call) {
        synchronized (store) {
            Store.Note note = ownNote(call);
            if (note == null) {
                return Reply.error(404, "No such note");
            }
            store.notes.remove(note.id);
            ObjectNode answer = Reply.object();
            answer.put("success", true);
            answer.put("type", 0);
            answer.set("data", views.notes(store.notesOf(call.user, note.lectureId)));
            return Reply.ok(answer);
        }
    }

    /** models/classroom/FeedbackReasons[] for reporting a lecture. */
    private Reply lectureFeedbackReasons(Call call) {
        return Reply.ok(store.seed.path("lectureFeedbackReasons"));
    }

    /** models/classroom/LectureFeedbackReason {personId, lectureId, feedbackReasons[{reasonId}]}. */
    private Reply lectureFeedback(Call call) {
        JsonNode body = call.json();
        if (!store.lectures.containsKey(body.path("lectureId").asLong())) {
            return Reply.error(400, "Invalid report", "lectureId", "No such lecture");
        }
        if (!hasReasons(body)) {
            return Reply.error(400, "Invalid report", "feedbackReasons", "Choose a reason");
        }
        synchronized (store) {
            ObjectNode entry = Reply.object();
            entry.put("kind", "lecture-report");
            entry.put("userId", call.user.id);
            entry.set("body", body);
            store.feedback.add(entry);
        }
        return Reply.ok(Reply.object().put("success", true));
    }

    // ------------------------------------------------------------------ access logs
    /**
     * {accessLogs:[models/accessLog/AccessLog]}. A log signed with the shared key (hash =
     * SHA-256 of key&classroomId=..&email=..&examId=..&ignoreUsage=..&isProfessor=..&ownerId=..
     * &subjectId=..&subscriptionLevel=..&t=..&token=..&userId=.., keys sorted) is stored; one
     * whose hash does not match is refused and its t listed in errorTimestamps. The start log the
     * lecture list sends carries no hash and is stored as unsigned.
     */
    private Reply accessLogs(Call call) {
        String key = store.seed.path("accessLogSecretKey").asText();
        ArrayNode errors = Reply.array();
        synchronized (store) {
            for (JsonNode log : call.json().path("accessLogs")) {
                if (!store.lectures.containsKey(log.path("lectureId").asLong())) {
                    errors.add(log.path("t").asText());
                    continue;
                }
                boolean signed = log.hasNonNull("hash");
                if (signed && !log.path("hash").asText().equalsIgnoreCase(Media.sha256Hex(signedText(key, log)))) {
                    errors.add(log.path("t").asText());
                    continue;
                }
                ObjectNode stored = log.deepCopy();
                stored.put("uploadedBy", call.user.id);
                stored.put("signed", signed);
                store.accessLogs.add(stored);
            }
        }
        ObjectNode answer = Reply.object();
        answer.put("success", errors.size() == 0);
        answer.set("errorTimestamps", errors);
        return Reply.ok(answer);
    }

    static String signedText(String key, JsonNode log) {
        String[] names = {"classroomId", "email", "examId", "ignoreUsage", "isProfessor", "ownerId",
                "subjectId", "subscriptionLevel", "t", "token", "userId"};
        StringBuilder text = new StringBuilder(key);
        for (String name : names) {
            JsonNode value = log.get(name);
            text.append('&').append(name).append('=').append(value == null || value.isNull() ? "null" : value.asText());
        }
        return text.toString();
    }

    /**
     * models/continueWatching/ContinueObject[]: per classroom of the exam the user watched, the
     * lecture of the newest access log, newest first.
     */
    private Reply continueWatching(Call call) {
        long examId = id(call);
        synchronized (store) {
            Map<Long, Long> lectureOfClassroom = new LinkedHashMap<>();
            for (ObjectNode log : store.logsOf(call.user)) {
                long lectureId = log.path("lectureId").asLong();
                JsonNode classroom = store.classroomOfLecture.get(lectureId);
                JsonNode exam = store.examOfUnit(classroom.path("unitId").asLong());
                long classroomId = classroom.path("id").asLong();
                if (exam.path("id").asLong() == examId && !lectureOfClassroom.containsKey(classroomId)) {
                    lectureOfClassroom.put(classroomId, lectureId);
                }
            }
            ArrayNode list = Reply.array();
            for (Map.Entry<Long, Long> entry : lectureOfClassroom.entrySet()) {
                ObjectNode item = list.addObject();
                item.put("lectureId", entry.getValue());
                item.set("classroom", views.classroomCard(call.base, store.classrooms.get(entry.getKey()), true));
            }
            return Reply.ok(list);
        }
    }

    // ------------------------------------------------------------------ old ids
    /** [old classroom ids] -> [{oldClassroomId, newClassroomId}] for those the seed maps. */
    private Reply classroomMapping(Call call) {
        ArrayNode answer = Reply.array();
        for (JsonNode oldId : call.json()) {
            for (JsonNode classroom : store.classrooms.values()) {
                if (classroom.has("oldId") && classroom.path("oldId").asLong() == oldId.asLong()) {
                    answer.addObject().put("oldClassroomId", oldId.asLong()).put("newClassroomId", classroom.path("id").asLong());
                }
            }
        }
        return Reply.ok(answer);
    }

    /**
     * [models/offline/LectureClassMap {classroomId: old course id, oldLectureId}] -> the same with
     * the new classroom id and newLectureId, for the lectures the seed maps.
     */
    private Reply lectureMapping(Call call) {
        ArrayNode answer = Reply.array();
        for (JsonNode pair : call.json()) {
            long oldLectureId = pair.path("oldLectureId").asLong();
            for (Map.Entry<Long, JsonNode> entry : store.lectures.entrySet()) {
                JsonNode lecture = entry.getValue();
                JsonNode classroom = store.classroomOfLecture.get(entry.getKey());
                if (lecture.has("oldId") && lecture.path("oldId").asLong() == oldLectureId
                        && (!classroom.has("oldId") || classroom.path("oldId").asLong() == pair.path("classroomId").asLong())) {
                    answer.addObject()
                            .put("classroomId", classroom.path("id").asLong())
                            .put("oldLectureId", oldLectureId)
                            .put("newLectureId", entry.getKey());
                }
            }
        }
        return Reply.ok(answer);
    }

    // ------------------------------------------------------------------ media
    /** chunklist.m3u8, key and media_<n>.ts of a lecture's stream. */
    private Reply lectureMedia(Call call) {
        long lectureId = id(call);
        JsonNode lecture = store.lectures.get(lectureId);
        String quality = call.params.get("quality");
        boolean known = false;
        for (Object[] q : Media.QUALITIES) {
            known |= q[0].equals(quality);
        }
        if (lecture == null || !known) {
            return Reply.error(404, "No such stream");
        }
        String file = call.params.get("file");
        if (file.equals("chunklist.m3u8")) {
            return Reply.bytes("application/vnd.apple.mpegurl",
                    Media.playlist(call.base, lectureId, quality, lecture.path("duration").asLong())
                            .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        if (file.equals("key")) {
            return Reply.bytes("application/octet-stream", Media.key(lectureId));
        }
        if (file.matches("media_\\d+\\.ts")) {
            int index = Integer.parseInt(file.substring(6, file.length() - 3));
            if (index < Media.CHUNKS) {
                return Reply.bytes("video/mp2t", Media.chunk(lectureId, quality, index));
            }
        }
        return Reply.error(404, "No such file");
    }

    /** <attachment id>.pdf */
    private Reply attachmentFile(Call call) {
        String file = call.params.get("file");
        JsonNode attachment = null;
        if (file.matches("\\d+\\.pdf")) {
            attachment = store.attachments.get(Long.parseLong(file.substring(0, file.length() - 4)));
        }
        return attachment == null ? Reply.error(404, "No such attachment")
                : Reply.bytes("application/pdf", Media.pdf(attachment.path("name").asText()));
    }

    private Reply image(Call call) {
        String file = call.params.get("file");
        return file.endsWith(".png") ? Reply.bytes("image/png", Media.png(file)) : Reply.error(404, "No such image");
    }
}
