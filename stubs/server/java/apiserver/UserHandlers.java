// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Accounts: sign-up (form and social), sign-in (password and social), the phone OTP, password
 * reset, profile, exam attempts and the push token. Bodies are those the prelogin, exam and
 * sidebar screens build; answers are models/user/User unless noted.
 */
final class UserHandlers {

    private static final String API = "/api/v1/";

    private final Store store;
    private final Views views;

    private UserHandlers(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    static void register(Router router, Store store, Views views) {
        UserHandlers h = new UserHandlers(store, views);
        router.open("POST", API + "auth/login", h::signIn)
                .open("POST", API + "auth/social", h::socialSignIn)
                .open("POST", API + "auth/password/forgot", h::forgotPassword)
                .open("POST", API + "auth/password/reset", h::resetPassword)
                .open("POST", API + "users", h::signUp)
                .open("POST", API + "users/social", h::socialSignUp)
                .open("GET", API + "users/exists/{email}", h::exists)
                .secured("POST", API + "users/phone/verify", h::verifyPhone)
                .secured("POST", API + "users/me/attempts", h::saveAttempt)
                .secured("PUT", API + "users/me/attempts/switch", h::switchAttempt)
                .secured("PUT", API + "users/me/device-token", h::deviceToken)
                .secured("POST", API + "users/me/device-token", h::deviceToken)
                .secured("PUT", API + "users/{id}", h::updateProfile)
                .secured("POST", API + "users/{id}/otp", h::resendOtp)
                .secured("GET", API + "users/{id}/phone/verified", h::phoneVerified)
                .secured("GET", API + "users/{id}/classrooms", h::joinedClassrooms);
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("\\d{10}");
    }

    private static boolean validPassword(String password) {
        return password != null && password.length() >= 6 && password.length() <= 12;
    }

    /** A signed-in answer: the user with a fresh access and refresh token. */
    private Reply signedIn(int status, Store.User user) {
        return Reply.json(status, views.user(user, store.issueAccessToken(user), store.issueRefreshToken(user)));
    }

    private void sendPhoneOtp(Store.User user) {
        user.phoneOtp = store.newOtp();
        store.send("SMS", user.phoneNumber, "Your verification code is " + user.phoneOtp);
    }

    /** The path's user id must be the caller's own. */
    private static boolean self(Call call) {
        return call.param("id") == call.user.id;
    }

    // ------------------------------------------------------------------ sign-up and sign-in
    /** {firstName, lastName?, email, phoneNumber, password} (SignUpActivity.getUserPostData) */
    private Reply signUp(Call call) {
        return createUser(call.text("firstName"), call.text("lastName"), call.text("email"),
                call.text("phoneNumber"), call.text("password"), false, null, null, null);
    }

    /** models/Social/SocialUser: {sourceType, sourceUserId, accessToken, imageUrl, signupData{...}} */
    private Reply socialSignUp(Call call) {
        JsonNode data = call.json().path("signupData");
        if (call.text("accessToken") == null) {
            return Reply.error(400, "The sign-in service's token is missing", "accessToken", "This field is required");
        }
        // The app sends a fixed placeholder password here; the account signs in through the
        // sign-in service, and gets a password of its own only through a reset.
        return createUser(text(data, "firstName"), text(data, "lastName"), text(data, "email"), text(data, "phoneNumber"),
                null, true, call.text("imageUrl"), call.text("sourceType"), call.text("sourceUserId"));
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() || value.asText().isEmpty() ? null : value.asText();
    }

    private Reply createUser(String firstName, String lastName, String email, String phone, String password, boolean social,
                             String imageUrl, String sourceType, String sourceUserId) {
        if (firstName == null || firstName.trim().isEmpty()) {
            return Reply.error(400, "Invalid sign-up data", "firstName", "First name is required");
        }
        if (!validEmail(email)) {
            return Reply.error(400, "Invalid sign-up data", "email", "Enter a valid email address");
        }
        // A sign-in service hands over no number: such an account adds one later (the app's PhoneActivity).
        if (!(social && phone == null) && !validPhone(phone)) {
            return Reply.error(400, "Invalid sign-up data", "phoneNumber", "Enter a valid 10 digit mobile number");
        }
        if (!social && !validPassword(password)) {
            return Reply.error(400, "Invalid sign-up data", "password", "Password must have 6 to 12 characters");
        }
        synchronized (store) {
            if (store.userByEmail(email) != null) {
                return Reply.error(409, "User already exists with this email");
            }
            if (store.userByPhone(phone) != null) {
                return Reply.error(409, "User already exists with this mobile number");
            }
            Store.User user = store.newUser();
            user.firstName = firstName.trim();
            user.lastName = lastName;
            user.email = email.trim();
            user.phoneNumber = phone;
            user.password = password;
            user.imageUrl = imageUrl;
            user.sourceType = sourceType;
            user.sourceUserId = sourceUserId;
            sendPhoneOtp(user);
            return signedIn(201, user);
        }
    }

    /** {username (email or phone), password}; a wrong pair answers 400, which SignInActivity shows as invalid. */
    private Reply signIn(Call call) {
        String username = call.text("username");
        String password = call.text("password");
        if (username == null || password == null) {
            return Reply.error(400, "Username and password are required");
        }
        synchronized (store) {
            Store.User user = store.userByEmail(username);
            if (user == null) {
                user = store.userByPhone(username);
            }
            if (user == null || user.password == null || !password.equals(user.password)) {
                return Reply.error(400, "Invalid username or password");
            }
            return signedIn(200, user);
        }
    }

    /** {email, accessToken, sourceType, sourceUserId}: signs in the account with that email. */
    private Reply socialSignIn(Call call) {
        if (call.text("accessToken") == null) {
            return Reply.error(400, "The sign-in service's token is missing", "accessToken", "This field is required");
        }
        synchronized (store) {
            Store.User user = store.userByEmail(call.text("email"));
            if (user == null) {
                return Reply.error(404, "No account with this email");
            }
            user.sourceType = call.text("sourceType");
            user.sourceUserId = call.text("sourceUserId");
            return signedIn(200, user);
        }
    }

    /** true or false: whether an account has the email. */
    private Reply exists(Call call) {
        return Reply.ok(Reply.JSON.getNodeFactory().booleanNode(store.userByEmail(call.params.get("email")) != null));
    }

    // ------------------------------------------------------------------ password reset
    /**
     * {phoneNumber} or {email}: sends a reset OTP to the account's phone and answers
     * models/prelogin/ForgotPassword {message, phoneNumber}; an account without a phone gets an
     * e-mail instead and no phone number in the answer.
     */
    private Reply forgotPassword(Call call) {
        String phone = call.text("phoneNumber");
        String email = call.text("email");
        synchronized (store) {
            Store.User user = phone != null ? store.userByPhone(phone) : store.userByEmail(email);
            if (user == null) {
                return Reply.error(404, "No account found for " + (phone != null ? phone : email));
            }
            ObjectNode answer = Reply.object();
            if (user.phoneNumber != null) {
                user.resetOtp = store.newOtp();
                store.send("SMS", user.phoneNumber, "Your password reset code is " + user.resetOtp);
                answer.put("message", "An OTP has been sent to your registered mobile number ending "
                        + user.phoneNumber.substring(user.phoneNumber.length() - 4));
                answer.put("phoneNumber", user.phoneNumber);
            } else {
                user.resetOtp = store.newOtp();
                store.send("EMAIL", user.email, "Your password reset code is " + user.resetOtp);
                answer.put("message", "A link to reset your password has been sent to " + user.email);
                answer.putNull("phoneNumber");
            }
            return Reply.ok(answer);
        }
    }

    /** {password, phoneNumber, token}: token is the reset OTP. A wrong OTP answers 400 with no field errors. */
    private Reply resetPassword(Call call) {
        String password = call.text("password");
        String token = call.text("token");
        synchronized (store) {
            Store.User user = store.userByPhone(call.text("phoneNumber"));
            if (user == null) {
                return Reply.error(400, "Invalid request", "phoneNumber", "No account has this mobile number");
            }
            if (token == null || !token.equals(user.resetOtp)) {
                return Reply.error(400, "Invalid OTP");
            }
            if (!validPassword(password)) {
                return Reply.error(400, "Invalid password", "password", "Password must have 6 to 12 characters");
            }
            user.password = password;
            user.resetOtp = null;
            return Reply.ok(Reply.object().put("detail", "Password has been reset"));
        }
    }

    // ------------------------------------------------------------------ phone verification
    /**
     * {personId}: sends a new code while resends are left and answers
     * models/prelogin/ResendOtpResponse {remainingAttempt}.
     */
    private Reply resendOtp(Call call) {
        if (!self(call)) {
            return Reply.error(403, "Not your account");
        }
        synchronized (store) {
            Store.User user = call.user;
            if (user.phoneNumber == null) {
                return Reply.error(400, "No mobile number", "phoneNumber", "Add a mobile number first");
            }
            if (user.resendsLeft > 0) {
                sendPhoneOtp(user);
                user.resendsLeft--;
            }
            return Reply.ok(Reply.object().put("remainingAttempt", user.resendsLeft));
        }
    }

    /** {otp, personId}: a wrong code answers 404, which MobileVerificationActivity shows. */
    private Reply verifyPhone(Call call) {
        synchronized (store) {
            Store.User user = call.user;
            String personId = call.text("personId");
            if (personId != null && !personId.equals(String.valueOf(user.id))) {
                return Reply.error(403, "Not your account");
            }
            String otp = call.text("otp");
            if (otp == null || user.phoneOtp == null || !otp.trim().equals(user.phoneOtp)) {
                return Reply.error(404, "Invalid OTP");
            }
            user.phoneNumberVerified = true;
            user.phoneOtp = null;
            return Reply.ok(views.user(user, null, null));
        }
    }

    /** models/prelogin/UserPhoneVerified {success} */
    private Reply phoneVerified(Call call) {
        if (!self(call)) {
            return Reply.error(403, "Not your account");
        }
        return Reply.ok(Reply.object().put("success", call.user.phoneNumberVerified));
    }

    // ------------------------------------------------------------------ profile and attempts
    /**
     * PUT {firstName?, lastName?, location?, phoneNumber?}. A new phone number is unverified and
     * gets a fresh set of resends; the screens then ask for a code.
     */
    private Reply updateProfile(Call call) {
        if (!self(call)) {
            return Reply.error(403, "Not your account");
        }
        JsonNode body = call.json();
        synchronized (store) {
            Store.User user = call.user;
            if (body.has("firstName") && (call.text("firstName") == null || call.text("firstName").trim().isEmpty())) {
                return Reply.error(400, "Invalid profile", "firstName", "First name is required");
            }
            String phone = call.text("phoneNumber");
            if (body.has("phoneNumber")) {
                if (!validPhone(phone)) {
                    return Reply.error(400, "Invalid profile", "phoneNumber", "Enter a valid 10 digit mobile number");
                }
                Store.User other = store.userByPhone(phone);
                if (other != null && other != user) {
                    return Reply.error(400, "Invalid profile", "phoneNumber", "This mobile number is used by another account");
                }
            }
            if (body.has("firstName")) {
                user.firstName = call.text("firstName").trim();
                user.lastName = call.text("lastName");
            }
            if (call.text("location") != null) {
                user.location = call.text("location");
            }
            if (phone != null && !phone.equals(user.phoneNumber)) {
                user.phoneNumber = phone;
                user.phoneNumberVerified = false;
                user.phoneOtp = null;
                user.resendsLeft = store.seed.path("otpResends").asInt(3);
            }
            return Reply.ok(views.user(user, null, null));
        }
    }

    /** {examAttempt, location?}: adds the attempt if new and makes it the selected one. */
    private Reply saveAttempt(Call call) {
        return selectAttempt(call, true);
    }

    /** PUT {examAttempt}: makes the attempt the selected one (adding it if the user lacks it). */
    private Reply switchAttempt(Call call) {
        return selectAttempt(call, false);
    }

    private Reply selectAttempt(Call call, boolean withLocation) {
        String text = call.text("examAttempt");
        long attemptId;
        try {
            attemptId = Call.number(text);
        } catch (NumberFormatException e) {
            return Reply.error(400, "Invalid attempt", "examAttempt", "Choose an exam attempt");
        }
        if (!store.attempts.containsKey(attemptId)) {
            return Reply.error(400, "Invalid attempt", "examAttempt", "No such exam attempt");
        }
        synchronized (store) {
            Store.User user = call.user;
            Store.Attempt chosen = null;
            for (Store.Attempt attempt : user.attempts) {
                attempt.selected = attempt.attemptId == attemptId;
                if (attempt.selected) {
                    chosen = attempt;
                }
            }
            if (chosen == null) {
                chosen = new Store.Attempt(store.nextId(), attemptId);
                chosen.selected = true;
                user.attempts.add(chosen);
            }
            if (withLocation && call.text("location") != null) {
                user.location = call.text("location");
            }
            return Reply.ok(views.user(user, null, null));
        }
    }

    /**
     * {token, platform, examId} from RegistrationIntentService stores the push token; an empty
     * body (ClassroomActivity after a multiple-login warning) only confirms this device's session.
     */
    private Reply deviceToken(Call call) {
        synchronized (store) {
            if (call.text("token") != null) {
                call.user.deviceToken = call.text("token");
                call.user.devicePlatform = call.text("platform");
                call.user.deviceExamId = call.text("examId");
            }
            return Reply.ok(Reply.object().put("success", true));
        }
    }

    /** The ids of the classrooms the user joined (StudyFragment reads them as Integer[]). */
    private Reply joinedClassrooms(Call call) {
        if (!self(call)) {
            return Reply.error(403, "Not your account");
        }
        synchronized (store) {
            ArrayNode ids = Reply.array();
            for (Long id : call.user.joinedClassrooms) {
                ids.add(id);
            }
            return Reply.ok(ids);
        }
    }
}
