// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Reading content and talking back: articles (likes, bookmarks), quick bits, feedback forms,
 * app feedback, NPS, the meta configuration and the server's clock.
 */
final class ContentHandlers {

    private static final String API = "/api/v1/";
    /** Quick bits of exam e from seed entry s have the article id e * QB_ID + s. */
    private static final long QB_ID = 1000;

    private final Store store;
    private final Views views;

    private ContentHandlers(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    static void register(Router router, Store store, Views views) {
        ContentHandlers h = new ContentHandlers(store, views);
        router.secured("GET", API + "exams/{id}/article-categories", h::articleCategories)
                .secured("GET", API + "exams/{id}/articles/popular", h::popular)
                .secured("GET", API + "users/{id}/bookmarks", h::bookmarked)
                .secured("GET", API + "articles/{id}", h::article)
                .secured("POST", API + "articles/{id}/like", call -> h.mark(call, store.likes, true))
                .secured("POST", API + "articles/{id}/unlike", call -> h.mark(call, store.likes, false))
                .secured("POST", API + "articles/{id}/bookmark", call -> h.mark(call, store.bookmarks, true))
                .secured("POST", API + "articles/{id}/unbookmark", call -> h.mark(call, store.bookmarks, false))
                .open("GET", "/quickbits/qbits/article/{id}", h::quickBit)
                .open("GET", "/quickbits/qbits/article/dated/{examId}/{from}/{to}", h::quickBitsDated)
                .open("GET", "/quickbits/media/{path*}", h::quickBitImage)
                .secured("GET", API + "feedback/{kind}", h::feedbackForm)
                .secured("POST", API + "feedback/submit", h::feedbackSubmit)
                .secured("POST", API + "feedback/app", h::appFeedback)
                .secured("POST", API + "nps", h::nps)
                .open("GET", API + "meta/configuration", h::meta)
                .open("GET", API + "time", h::time);
    }

    private static long id(Call call) {
        return call.param("id");
    }

    // ------------------------------------------------------------------ articles
    private static boolean forExam(JsonNode category, long examId) {
        for (JsonNode id : category.path("examIds")) {
            if (id.asLong() == examId) {
                return true;
            }
        }
        return false;
    }

    /** models/resources/ArticleCategory[] of the exam, each with its articles (no content). */
    private Reply articleCategories(Call call) {
        long examId = id(call);
        ArrayNode list = Reply.array();
        synchronized (store) {
            for (JsonNode category : store.seed.path("articleCategories")) {
                if (!forExam(category, examId)) {
                    continue;
                }
                ObjectNode node = list.addObject();
                node.put("id", category.path("id").asInt());
                node.put("name", category.path("name").asText());
                node.put("articlesCount", category.path("articles").size());
                ArrayNode articles = node.putArray("articles");
                for (JsonNode article : category.path("articles")) {
                    articles.add(views.article(call.base, call.user, article, false));
                }
            }
        }
        return Reply.ok(list);
    }

    /** models/resources/Article[] of the exam, most viewed first. */
    private Reply popular(Call call) {
        long examId = id(call);
        synchronized (store) {
            List<JsonNode> list = new ArrayList<>();
            for (JsonNode article : store.articles.values()) {
                if (forExam(store.categoryOfArticle.get(article.path("id").asLong()), examId)) {
                    list.add(article);
                }
            }
            Collections.sort(list, (a, b) -> store.views.get(b.path("id").asLong()) - store.views.get(a.path("id").asLong()));
            ArrayNode answer = Reply.array();
            for (JsonNode article : list) {
                answer.add(views.article(call.base, call.user, article, false));
            }
            return Reply.ok(answer);
        }
    }

    /** models/resources/Article[] the user bookmarked. */
    private Reply bookmarked(Call call) {
        if (id(call) != call.user.id) {
            return Reply.error(403, "Not your account");
        }
        synchronized (store) {
            ArrayNode answer = Reply.array();
            for (JsonNode article : store.articles.values()) {
                if (store.usersOf(store.bookmarks, article.path("id").asLong()).contains(call.user.id)) {
                    answer.add(views.article(call.base, call.user, article, false));
                }
            }
            return Reply.ok(answer);
        }
    }

    /** models/resources/Article with its content; counts a view. */
    private Reply article(Call call) {
        long articleId = id(call);
        JsonNode article = store.articles.get(articleId);
        if (article == null) {
            return Reply.error(404, "No such article");
        }
        synchronized (store) {
            store.views.put(articleId, store.views.get(articleId) + 1);
            return Reply.ok(views.article(call.base, call.user, article, true));
        }
    }

    /** Like, unlike, bookmark or unbookmark; answers models/resources/ArticleStat with the new counts. */
    private Reply mark(Call call, java.util.Map<Long, java.util.Set<Long>> marks, boolean on) {
        long articleId = id(call);
        if (!store.articles.containsKey(articleId)) {
            return Reply.error(404, "No such article");
        }
        synchronized (store) {
            if (on) {
                store.usersOf(marks, articleId).add(call.user.id);
            } else {
                store.usersOf(marks, articleId).remove(call.user.id);
            }
            return Reply.ok(views.articleStat(articleId));
        }
    }

    // ------------------------------------------------------------------ quick bits
    /**
     * database/tables/QuickbitsArticleTable: {id, examId, title, pub_date "yyyy-MM-dd", bits,
     * questions}, dated dayOffset days from today.
     */
    private ObjectNode quickBit(JsonNode entry, long examId) {
        ObjectNode node = Reply.object();
        node.put("id", examId * QB_ID + entry.path("id").asLong());
        node.put("examId", examId);
        node.put("title", entry.path("title").asText());
        long day = Views.startOfDaySeconds(entry.path("dayOffset").asInt());
        node.put("pub_date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(day * 1000)));
        node.set("bits", entry.path("bits").deepCopy());
        node.set("questions", entry.path("questions").deepCopy());
        return node;
    }

    private static boolean hasExam(JsonNode entry, long examId) {
        for (JsonNode id : entry.path("examIds")) {
            if (id.asLong() == examId) {
                return true;
            }
        }
        return false;
    }

    /** One day's quick bits by article id (GET_DOWNLOAD_Q_BITS_FOR_ID). */
    private Reply quickBit(Call call) {
        long articleId = id(call);
        long examId = articleId / QB_ID;
        JsonNode entry = store.quickBits.get(articleId % QB_ID);
        if (entry == null || !hasExam(entry, examId)) {
            return Reply.error(404, "No such quick bits");
        }
        return Reply.ok(quickBit(entry, examId));
    }

    /**
     * The exam's quick bits whose day overlaps [from, to] (epoch seconds), oldest first
     * (GET_DOWNLOAD_Q_BITS_FOR_DATE). A range without bits answers an empty list.
     */
    private Reply quickBitsDated(Call call) {
        long examId = call.param("examId");
        long from = call.param("from");
        long to = call.param("to");
        List<JsonNode> days = new ArrayList<>();
        for (JsonNode entry : store.quickBits.values()) {
            long dayStart = Views.startOfDaySeconds(entry.path("dayOffset").asInt());
            if (hasExam(entry, examId) && dayStart <= to && dayStart + 24 * 3600 > from) {
                days.add(entry);
            }
        }
        Collections.sort(days, (a, b) -> a.path("dayOffset").asInt() - b.path("dayOffset").asInt());
        ArrayNode answer = Reply.array();
        for (JsonNode entry : days) {
            answer.add(quickBit(entry, examId));
        }
        return Reply.ok(answer);
    }

    /** A bit's image: QUICK_BITS_MEDIA_BASE + its "/media/..." path. */
    private Reply quickBitImage(Call call) {
        String path = call.params.get("path");
        return path.endsWith(".png") ? Reply.bytes("image/png", Media.png(path)) : Reply.error(404, "No such image");
    }

    // ------------------------------------------------------------------ feedback
    /** models/feedback/Feedback for "genric", "class" or "lecture". */
    private Reply feedbackForm(Call call) {
        JsonNode form = store.seed.path("feedback").path(call.params.get("kind"));
        return form.isMissingNode() ? Reply.error(404, "No such feedback form") : Reply.ok(form);
    }

    /**
     * models/feedback/FeedbackSubmit {feedbackReasonMappingId, comment, deviceId, activeExamId,
     * metadata{name}}: the reason must exist, and a reason that demands a comment needs one.
     */
    private Reply feedbackSubmit(Call call) {
        long mappingId = call.json().path("feedbackReasonMappingId").asLong();
        JsonNode reason = null;
        for (JsonNode form : store.seed.path("feedback")) {
            for (JsonNode category : form.path("feedbackCategories")) {
                for (JsonNode candidate : category.path("reasons")) {
                    if (candidate.path("feedbackReasonMappingId").asLong() == mappingId) {
                        reason = candidate;
                    }
                }
            }
        }
        if (reason == null) {
            return Reply.error(400, "Invalid feedback", "feedbackReasonMappingId", "Choose a reason");
        }
        if (reason.path("commentMandatory").asBoolean() && call.text("comment") == null) {
            return Reply.error(400, "Invalid feedback", "comment", "Tell us more");
        }
        return keep("feedback", call);
    }

    /** {activeExamId, feedback}: 2 to 500 characters. */
    private Reply appFeedback(Call call) {
        String text = call.text("feedback");
        if (text == null || text.length() < 2 || text.length() > 500) {
            return Reply.error(400, "Invalid feedback", "feedback", "Feedback must have 2 to 500 characters");
        }
        return keep("app-feedback", call);
    }

    /** models/nps/NpsPost {rating, comment?}: the rating the user tapped (0 to 10 when a number); answers what was stored. */
    private Reply nps(Call call) {
        String rating = call.text("rating");
        boolean valid = rating != null;
        if (valid && rating.trim().matches("-?\\d+")) {
            int value = Integer.parseInt(rating.trim());
            valid = value >= 0 && value <= 10;
        }
        if (!valid) {
            return Reply.error(400, "Invalid rating", "rating", "Select the rating");
        }
        keep("nps", call);
        ObjectNode answer = Reply.object();
        answer.put("rating", rating);
        answer.put("comment", call.text("comment"));
        return Reply.ok(answer);
    }

    private Reply keep(String kind, Call call) {
        ObjectNode entry = Reply.object();
        entry.put("kind", kind);
        entry.put("userId", call.user.id);
        entry.set("body", call.json());
        synchronized (store) {
            store.feedback.add(entry);
            return Reply.ok(Reply.object().put("success", true).put("id", store.feedback.size()));
        }
    }

    // ------------------------------------------------------------------ configuration
    /** UrlService's ServerConfiguredUrl {quickBitUrl}: where the quick bits are served. */
    private Reply meta(Call call) {
        return Reply.ok(Reply.object().put("quickBitUrl", call.base + store.seed.path("meta").path("quickBitPath").asText()));
    }

    /** Plain text: the server's time in epoch seconds. */
    private Reply time(Call call) {
        return Reply.text(String.valueOf(System.currentTimeMillis() / 1000));
    }
}
