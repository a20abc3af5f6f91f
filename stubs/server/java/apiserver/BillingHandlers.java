// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plans, coupons and orders, and in place of the payment gateway (not rebuilt) a payment page of
 * this server. The completion page's post-back data, posted back by the app, answers 406 with a
 * PaymentFailed body unless a test switched the server to paid (ApiServer.setPaid(true)).
 */
final class BillingHandlers {

    private static final String API = "/api/v1/";
    /** The merchant key and salt of the stand-in gateway. */
    private static final String KEY = "standin";
    private static final String SALT = "standin-salt";

    private final Store store;
    private final Views views;

    private BillingHandlers(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    static void register(Router router, Store store, Views views) {
        BillingHandlers h = new BillingHandlers(store, views);
        router.secured("GET", API + "attempts/{id}/plans", h::plans)
                .secured("GET", API + "exams/{id}/pricing-benefits", h::benefits)
                .secured("POST", API + "coupons/apply", h::applyCoupon)
                .secured("POST", API + "orders", h::createOrder)
                .secured("POST", API + "orders/payu-response", h::paymentResponse)
                .open("POST", "/payment/_payment", h::paymentPage)
                .open("GET", "/payment/response.php", h::completionPage)
                .open("POST", "/payment/response.php", h::completionPage);
    }

    // ------------------------------------------------------------------ plans
    private static ObjectNode stat(String countName, int count, int duration, int joined, int chapters) {
        ObjectNode stat = Reply.object();
        stat.put(countName, count);
        stat.put("contentDuration", duration);
        stat.put("joinedStudentCount", joined);
        stat.put("chapterCount", chapters);
        return stat;
    }

    private ObjectNode plan(String base, JsonNode plan) {
        ObjectNode node = Reply.object();
        node.put("id", plan.path("id").asInt());
        node.put("name", plan.path("name").asText());
        node.put("maxRetailPrice", plan.path("maxRetailPrice").decimalValue());
        node.put("listPrice", plan.path("listPrice").decimalValue());
        node.put("remark", plan.path("remark").asText(""));
        node.put("popular", plan.path("popular").asBoolean());
        node.putObject("status").put("publishStatus", "published").put("approved", true).put("viewableToClient", "true");
        node.put("accessLevel", plan.path("accessLevel").asText());
        node.put("examId", plan.path("examId").asInt());
        if (plan.has("subjectId")) {
            node.put("subjectId", plan.path("subjectId").asInt());
        }
        if (plan.has("unitId")) {
            node.put("unitId", plan.path("unitId").asInt());
        }
        node.putArray("images").addObject().put("type", "small").put("url", base + "media/images/plan-" + plan.path("id").asInt() + ".png");
        return node;
    }

    static long validTill(JsonNode attempt) {
        return Views.startOfDaySeconds(attempt.path("validForDays").asInt());
    }

    /**
     * screens/pricingPlan/models/AttemptPlans: the attempt, its exam with subject and unit stats,
     * and one Attempt-validity plan setting with the exam's plans (PlanFormat.format reads it).
     */
    private Reply plans(Call call) {
        long attemptId = call.param("id");
        JsonNode attempt = store.attempts.get(attemptId);
        if (attempt == null) {
            return Reply.error(404, "No such exam attempt");
        }
        JsonNode exam = store.examOfAttempt.get(attemptId);
        long examId = exam.path("id").asLong();
        ObjectNode node = Reply.object();
        node.put("id", attemptId);
        node.put("name", attempt.path("name").asText());
        ObjectNode examNode = node.putObject("exam");
        examNode.put("id", examId);
        examNode.set("examStat", exam.path("examStat").deepCopy());
        ArrayNode subjects = examNode.putArray("subjects");
        synchronized (store) {
            for (JsonNode subject : exam.path("subjects")) {
                ObjectNode subjectNode = subjects.addObject();
                subjectNode.put("id", subject.path("id").asInt());
                int duration = 0;
                int joined = 0;
                int chapters = 0;
                ArrayNode units = subjectNode.putArray("units");
                for (JsonNode unit : subject.path("units")) {
                    ObjectNode unitView = views.unit(call.base, call.user, unit, false, false);
                    JsonNode unitStat = unitView.path("unitStat");
                    units.addObject().put("id", unit.path("id").asInt()).set("unitStat", stat("classroomCount",
                            unitStat.path("classroomCount").asInt(), unitStat.path("contentDuration").asInt(),
                            unitStat.path("joinedStudentCount").asInt(), unitStat.path("chapterCount").asInt()));
                    duration += unitStat.path("contentDuration").asInt();
                    joined += unitStat.path("joinedStudentCount").asInt();
                    chapters += unitStat.path("chapterCount").asInt();
                }
                subjectNode.set("subjectStat", stat("unitCount", subject.path("units").size(), duration, joined, chapters));
            }
        }
        ObjectNode setting = node.putArray("planSettings").addObject();
        setting.put("id", attemptId);
        setting.put("accessibleOnWeb", true);
        setting.put("accessibleOnApp", true);
        setting.put("offeringType", "Attempt");
        setting.put("validityType", "Attempt");
        setting.put("validTill", validTill(attempt));
        setting.put("examLevelEnabled", true);
        setting.put("subjectLevelEnabled", true);
        setting.put("unitLevelEnabled", true);
        ArrayNode plans = setting.putArray("plans");
        for (JsonNode plan : store.plans.values()) {
            if (plan.path("examId").asLong() == examId) {
                plans.add(plan(call.base, plan));
            }
        }
        return Reply.ok(node);
    }

    /** screens/pricingPlan/models/PricingBenefits {pricingBenefits: html}. */
    private Reply benefits(Call call) {
        if (!store.exams.containsKey(call.param("id"))) {
            return Reply.error(404, "No such exam");
        }
        return Reply.ok(Reply.object().put("pricingBenefits", store.seed.path("pricingBenefits").asText()));
    }

    // ------------------------------------------------------------------ coupons and orders
    /** The seed plans the request names; null when one is unknown or there are none. */
    private List<JsonNode> requestedPlans(JsonNode body) {
        List<JsonNode> list = new ArrayList<>();
        for (JsonNode plan : body.path("plans")) {
            JsonNode known = store.plans.get(plan.path("id").asLong());
            if (known == null) {
                return null;
            }
            list.add(known);
        }
        return list.isEmpty() ? null : list;
    }

    /** What the plans cost before a coupon: their list prices, rounded up to whole rupees as the app does. */
    private static BigDecimal listTotal(List<JsonNode> plans) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonNode plan : plans) {
            total = total.add(plan.path("listPrice").decimalValue());
        }
        return total.setScale(0, RoundingMode.UP);
    }

    private JsonNode coupon(String code) {
        for (JsonNode coupon : store.seed.path("coupons")) {
            if (coupon.path("code").asText().equalsIgnoreCase(code == null ? "" : code.trim())) {
                return coupon;
            }
        }
        return null;
    }

    private static BigDecimal discount(JsonNode coupon, BigDecimal price) {
        BigDecimal discount = coupon.has("percent")
                ? price.multiply(coupon.path("percent").decimalValue()).divide(new BigDecimal(100), 0, RoundingMode.HALF_UP)
                : coupon.path("amount").decimalValue();
        return discount.min(price);
    }

    /**
     * screens/pricingPlan/models/coupon/ApplyCouponRequest {couponCode, plans} ->
     * CouponResponse {couponCode, planPrice, planDiscount, couponDiscount, planSalePrice}; an
     * unknown code answers 404.
     */
    private Reply applyCoupon(Call call) {
        List<JsonNode> plans = requestedPlans(call.json());
        if (plans == null) {
            return Reply.error(400, "Choose the plans first", "plans", "Unknown or no plans");
        }
        JsonNode coupon = coupon(call.text("couponCode"));
        if (coupon == null) {
            return Reply.error(404, "Invalid coupon code");
        }
        BigDecimal price = listTotal(plans);
        BigDecimal mrp = BigDecimal.ZERO;
        for (JsonNode plan : plans) {
            mrp = mrp.add(plan.path("maxRetailPrice").decimalValue());
        }
        BigDecimal couponDiscount = discount(coupon, price);
        ObjectNode answer = Reply.object();
        answer.put("couponCode", coupon.path("code").asText());
        answer.put("planPrice", price);
        answer.put("planDiscount", mrp.subtract(price).max(BigDecimal.ZERO));
        answer.put("couponDiscount", couponDiscount);
        answer.put("planSalePrice", price.subtract(couponDiscount));
        return Reply.ok(answer);
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The gateway's request hash: key|txnid|amount|productinfo|firstname|email|||||||||||salt. */
    private static String requestHash(String txnid, String amount, String productInfo, String firstName, String email) {
        return sha512(KEY + "|" + txnid + "|" + amount + "|" + productInfo + "|" + firstName + "|" + email + "|||||||||||" + SALT);
    }

    private static String productInfo(List<Long> planIds, Store store) {
        StringBuilder info = new StringBuilder();
        for (Long id : planIds) {
            info.append(info.length() > 0 ? ", " : "").append(store.plans.get(id).path("name").asText());
        }
        return info.toString();
    }

    /**
     * screens/pricingPlan/models/postModels/CreateOrderRequest {couponCode, attemptId, salePrice,
     * plans} -> CreateOrderResponse {id, payUUrl, payUPayload}. The sale price must be what the
     * plans and coupon cost.
     */
    private Reply createOrder(Call call) {
        JsonNode body = call.json();
        JsonNode exam = store.examOfAttempt.get(body.path("attemptId").asLong());
        if (exam == null) {
            return Reply.error(400, "Invalid order", "attemptId", "No such exam attempt");
        }
        List<JsonNode> plans = requestedPlans(body);
        if (plans == null) {
            return Reply.error(400, "Invalid order", "plans", "Unknown or no plans");
        }
        List<Long> planIds = new ArrayList<>();
        for (JsonNode plan : plans) {
            if (plan.path("examId").asLong() != exam.path("id").asLong()) {
                return Reply.error(400, "Invalid order", "plans", "A plan is not for this exam");
            }
            planIds.add(plan.path("id").asLong());
        }
        BigDecimal price = listTotal(plans);
        BigDecimal couponDiscount = BigDecimal.ZERO;
        String couponCode = call.text("couponCode");
        if (couponCode != null) {
            JsonNode coupon = coupon(couponCode);
            if (coupon == null) {
                return Reply.error(400, "Invalid order", "couponCode", "Invalid coupon code");
            }
            couponDiscount = discount(coupon, price);
        }
        BigDecimal salePrice = price.subtract(couponDiscount);
        if (!body.path("salePrice").isNumber() || body.path("salePrice").decimalValue().compareTo(salePrice) != 0) {
            return Reply.error(400, "The price has changed; reload the plans", "salePrice", "Expected " + salePrice.toPlainString());
        }
        synchronized (store) {
            Store.User user = call.user;
            long id = store.nextId();
            String txnid = "TXN" + id + Long.toString(System.currentTimeMillis() % 100000, 36);
            String amount = salePrice.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
            Store.Order order = new Store.Order(id, txnid, user.id, body.path("attemptId").asLong(), amount,
                    couponCode, couponDiscount, planIds);
            store.orders.put(txnid, order);

            String productInfo = productInfo(planIds, store);
            String completion = call.base + "payment/response.php?txnid=" + txnid;
            ObjectNode payload = Reply.object();
            payload.put("key", KEY);
            payload.put("txnid", txnid);
            payload.put("amount", amount);
            payload.put("productinfo", productInfo);
            payload.put("firstname", user.firstName);
            payload.put("lastname", user.lastName == null ? "" : user.lastName);
            payload.put("email", user.email);
            payload.put("phone", user.phoneNumber);
            payload.put("surl", completion);
            payload.put("furl", completion);
            payload.put("curl", completion);
            payload.put("hash", requestHash(txnid, amount, productInfo, user.firstName, user.email));
            ObjectNode answer = Reply.object();
            answer.put("id", id);
            answer.put("payUUrl", call.base + "payment/_payment");
            answer.set("payUPayload", payload);
            return Reply.ok(answer);
        }
    }

    // ------------------------------------------------------------------ the payment page
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * What PaymentActivity's WebView posts the order form to. Answers a page whose form posts
     * itself on to the completion page; a wrong txnid or hash answers 400.
     */
    private Reply paymentPage(Call call) {
        Map<String, String> form = call.form();
        Store.Order order;
        synchronized (store) {
            order = store.orders.get(form.get("txnid"));
        }
        if (order == null || !requestHash(order.txnid, order.amount, form.get("productinfo"), form.get("firstname"),
                form.get("email")).equals(form.get("hash"))) {
            return Reply.html(400, "<html><body><h3>Invalid payment request</h3></body></html>");
        }
        String completion = call.base + "payment/response.php?txnid=" + order.txnid;
        return Reply.html(200, "<html><head><title>Payment</title></head><body onload=\"document.forms.finish.submit()\">"
                + "<h3>Stand-in payment page</h3><p>Order " + escape(order.txnid) + ", amount " + escape(order.amount) + "</p>"
                + "<form id=\"finish\" method=\"post\" action=\"" + escape(completion) + "\"><input type=\"submit\" value=\"Finish\"></form></body></html>");
    }

    /**
     * The completion page: form#frmPostBack whose action is where the app posts the hidden fields
     * back (as PayUResponse). Its status is "success" only while the server is switched to paid.
     */
    private Reply completionPage(Call call) {
        Store.Order order;
        Store.User user;
        synchronized (store) {
            order = store.orders.get(call.query.get("txnid"));
            user = order == null ? null : store.users.get(order.userId);
        }
        if (order == null) {
            return Reply.html(404, "<html><body><h3>Unknown transaction</h3></body></html>");
        }
        boolean paid = store.paid;
        // The payment mode, bank code, card type, issuing bank and gateway type are fixed values
        // here, whereas a real gateway reports the method and bank of the payment the user
        // actually made. The outcome likewise comes from the test switch alone.
        String[][] fields = {
                {"mihpayid", "MP" + order.id},
                {"mode", "CC"},
                {"status", paid ? "success" : "failure"},
                {"unmappedstatus", paid ? "captured" : "failed"},
                {"key", KEY},
                {"txnid", order.txnid},
                {"amount", order.amount},
                {"addedon", String.valueOf(order.createdAt)},
                {"productinfo", productInfo(order.planIds, store)},
                {"firstname", user.firstName},
                {"lastname", user.lastName},
                {"email", user.email},
                {"phone", user.phoneNumber},
                {"hash", sha512(SALT + "|" + (paid ? "success" : "failure") + "|||||||||||" + user.email + "|" + user.firstName
                        + "|" + productInfo(order.planIds, store) + "|" + order.amount + "|" + order.txnid + "|" + KEY)},
                {"field9", paid ? "Transaction completed" : "Transaction failed at the bank"},
                {"error", paid ? "E000" : "E308"},
                {"error_Message", paid ? "No error" : "Transaction failed at the bank"},
                {"PG_TYPE", "HDFCPG"},
                {"bank_ref_num", paid ? "BR" + order.id : "NA"},
                {"bankcode", "CC"},
                {"issuing_bank", "STANDIN BANK"},
                {"card_type", "VISA"},
        };
        StringBuilder html = new StringBuilder("<html><head><title>Payment response</title></head><body>");
        html.append("<form id=\"frmPostBack\" name=\"frmPostBack\" method=\"post\" action=\"")
                .append(escape(call.base + "api/v1/orders/payu-response")).append("\">");
        for (String[] field : fields) {
            if (field[1] != null && !field[1].isEmpty()) {
                html.append("<input type=\"hidden\" name=\"").append(escape(field[0])).append("\" value=\"")
                        .append(escape(field[1])).append("\"/>");
            }
        }
        html.append("</form><p>Processing...</p></body></html>");
        return Reply.html(200, html.toString());
    }

    /**
     * screens/pricingPlan/models/payment/PayUResponse posted back by the app. Unpaid (the default)
     * answers 406 with PaymentFailed {timeStamp, detail}; paid answers PaymentSuccess and gives the
     * user the order's plans.
     */
    private Reply paymentResponse(Call call) {
        long now = System.currentTimeMillis() / 1000;
        synchronized (store) {
            Store.Order order = store.orders.get(call.text("txnid"));
            if (order == null || order.userId != call.user.id) {
                return Reply.error(404, "No such order");
            }
            if (!order.amount.equals(call.text("amount"))) {
                order.status = "failed";
                return Reply.json(406, Reply.object().put("timeStamp", now).put("detail", "The amount paid does not match the order"));
            }
            if (!store.paid || "failed".equals(order.status)) {
                order.status = "failed";
                return Reply.json(406, Reply.object().put("timeStamp", now)
                        .put("detail", "Payment failed: the bank did not confirm the payment"));
            }
            order.status = "paid";
            order.paidAt = now;
            call.user.boughtPlans.addAll(order.planIds);
            JsonNode attempt = store.attempts.get(order.attemptId);
            ObjectNode success = Reply.object();
            success.put("orderNumber", order.txnid);
            success.put("orderDate", order.createdAt);
            success.put("billTo", call.user.firstName + (call.user.lastName == null ? "" : " " + call.user.lastName));
            success.put("productInfo", productInfo(order.planIds, store));
            success.put("subscriptionStartDate", now);
            success.put("subscriptionEndDate", validTill(attempt));
            success.put("couponDiscount", order.couponDiscount);
            success.put("salePrice", new BigDecimal(order.amount));
            return Reply.ok(success);
        }
    }
}
