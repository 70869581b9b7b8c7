/*
 * Stand-in for the msf server behind the RPC gateway (016: tradespeople sign in at the customer's
 * home and confirm the job with an SMS code and photos), one handler per tmall-msf-* target, and
 * the image host that serves the uploaded photos back (http://127.0.0.1:18140/msf/img/<id>.jpg).
 * Its state, in StandInServers.state: "msf-login-codes" (mobile -> code sent), "msf-users"
 * (mobile -> the registered user as JSON), "msf-orders" (order id -> the customer's phone, filled
 * by the partner's order system: here the tests), "msf-sign-codes" (order ids -> the code sent to
 * the customer), "msf-images" (id -> JPEG bytes), "msf-identified" (order ids -> the
 * identification as JSON), "msf-confirm-asked" (order ids verified without the code -> the
 * customer's phone asked to confirm), "msf-heartbeats" (mobile -> count). Every answer is
 * {"success", "errorCode", "errorMessage", "object"}.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

final class MsfServer {

    static final String IMAGES = "http://127.0.0.1:18140/msf/img/";
    /** The skills the server offers, sent with each heartbeat. */
    static final String SKILLS = "送货入户,家具安装,灯具安装,卫浴安装,地板安装,门窗安装,墙纸铺贴";
    private static final SecureRandom RANDOM = new SecureRandom();

    private MsfServer() {
    }

    /** Serves the uploaded photos back. */
    static void start() {
        StandInServers.serve(URI.create(IMAGES), Collections.<String, HttpHandler>singletonMap("/msf/img/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] image = (byte[]) StandInServers.state("msf-images").get(path.substring(path.lastIndexOf('/') + 1));
                StandInServers.reply(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            }
        }));
    }

    static String answer(int errorCode, String message, JsonElement object) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", errorCode == 0);
        answer.addProperty("errorCode", errorCode);
        answer.addProperty("errorMessage", message);
        if (object != null) {
            answer.add("object", object);
        }
        return answer.toString();
    }

    /** A param that the client sent as JSON text. */
    static JsonObject json(JsonObject params, String name) {
        return JsonParser.parseString(params.get(name).getAsString()).getAsJsonObject();
    }

    static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    static double number(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsDouble() : 0;
    }

    static String digits(int n) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < n; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }

    static JsonObject user(String mobile) {
        Object user = StandInServers.state("msf-users").get(mobile);
        return user == null ? null : JsonParser.parseString((String) user).getAsJsonObject();
    }

    /** tmall-msf-sendlogincode: texts a code of len digits to an 11-digit mobile. */
    static final class SendLoginCode implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            String mobile = text(params, "mobile");
            int len = params.has("len") ? params.get("len").getAsInt() : 4;
            if (!mobile.matches("1\\d{10}") || len < 4 || len > 8) {
                return answer(400, "手机号码不正确。", null);
            }
            StandInServers.state("msf-login-codes").put(mobile, digits(len));
            return answer(0, null, null);
        }
    }

    /** tmall-msf-login: the code texted to the mobile; 304 for a new mobile, 100001 for a profile without skills. */
    static final class Login implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            String mobile = text(json(params, "msfUserDTO"), "mobile");
            String code = (String) StandInServers.state("msf-login-codes").get(mobile);
            if (code == null || !code.equals(text(params, "indentifyCode"))) {
                return answer(301, "验证码错误，请重新获取。", null);
            }
            JsonObject user = user(mobile);
            if (user == null) {
                return answer(304, "该手机号尚未注册。", null);
            }
            return answer(text(user, "skill").isEmpty() ? 100001 : 0, null, user);
        }
    }

    /** tmall-msf-register: a user with name and ID card, proven by the code texted to the mobile. */
    static final class Register implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            JsonObject dto = json(params, "msfUserDTO");
            String mobile = text(dto, "mobile");
            String code = (String) StandInServers.state("msf-login-codes").get(mobile);
            if (code == null || !code.equals(text(dto, "identifyCode"))) {
                return answer(301, "验证码错误，请重新获取。", null);
            }
            if (text(dto, "name").isEmpty() || text(dto, "idCard").isEmpty()) {
                return answer(400, "请填写姓名和身份证。", null);
            }
            JsonObject user = new JsonObject();
            for (String field : new String[]{"mobile", "name", "idCard", "companyName", "skill", "cityName", "picData"}) {
                user.addProperty(field, text(dto, field));
            }
            JsonObject before = user(mobile);
            user.addProperty("msfrate", before == null ? "5.0" : text(before, "msfrate"));
            StandInServers.state("msf-users").put(mobile, user.toString());
            return answer(0, null, null);
        }
    }

    /** tmall-msf-heartbeat: counts the beats; an unknown mobile must log in again (resetState 1). */
    static final class HeartBeat implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            String mobile = text(json(params, "heartBeatRequest"), "mobile");
            Map<String, Object> beats = StandInServers.state("msf-heartbeats");
            synchronized (beats) {
                Integer count = (Integer) beats.get(mobile);
                beats.put(mobile, count == null ? 1 : count + 1);
            }
            JsonObject user = user(mobile);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", UUID.randomUUID().toString());
            reply.addProperty("skill", SKILLS);
            reply.addProperty("msfRate", user == null ? "0.0" : text(user, "msfrate"));
            reply.addProperty("resetState", user == null ? 1 : 0);
            return answer(0, null, reply);
        }
    }

    /**
     * tmall-msf-identifycode-request: a registered worker signs in at known orders; the customer
     * (the first order's) is texted the code, the same one again when asked to resend. The object
     * is "<server time>,<customer phone>".
     */
    static final class Sign implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            JsonObject req = json(params, "codeReq");
            if (user(text(req, "mobile")) == null) {
                return answer(311, "登录已失效，请重新登录。", null);
            }
            String orderIds = text(req, "orderIds");
            String customer = null;
            for (String orderId : orderIds.split(",")) {
                Object phone = StandInServers.state("msf-orders").get(orderId.trim());
                if (phone == null) {
                    return answer(404, "订单不存在：" + orderId, null);
                }
                customer = customer == null ? (String) phone : customer;
            }
            Map<String, Object> codes = StandInServers.state("msf-sign-codes");
            if (req.get("isSign").getAsBoolean() || !codes.containsKey(orderIds)) {
                codes.put(orderIds, digits(6));
            }
            return answer(0, null, new JsonPrimitive(System.currentTimeMillis() + "," + customer));
        }
    }

    /** tmall-msf-img-upload: keeps a Base64 JPEG and answers the URL it is served at. */
    static final class UploadImage implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            byte[] image = Base64.getMimeDecoder().decode(text(params, "imgStr"));
            if (image.length < 2 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
                return answer(400, "图片格式不正确。", null);
            }
            String id = UUID.randomUUID() + ".jpg";
            StandInServers.state("msf-images").put(id, image);
            return answer(0, null, new JsonPrimitive(IMAGES + id));
        }
    }

    /**
     * tmall-msf-android-sdk-new: at least one stored photo, and the code texted for the orders or,
     * without a code, a location (then the customer is asked to confirm: state "msf-confirm-asked").
     */
    static final class Identify implements RpcGateway.Handler {
        @Override
        public String handle(JsonObject params, Map<String, String> request) {
            JsonObject dto = json(params, "msfIdentifyDTO");
            if (user(text(dto, "identifyUserMobile")) == null) {
                return answer(311, "登录已失效，请重新登录。", null);
            }
            String orderIds = text(dto, "orderIds");
            if (text(dto, "identifyCode").isEmpty()) {
                // without the code: the place of the job, and the customer is texted to confirm it
                Object customer = StandInServers.state("msf-orders").get(orderIds.split(",")[0].trim());
                if (customer == null) {
                    return answer(404, "订单不存在：" + orderIds, null);
                }
                if (number(dto, "identifyLatitude") == 0 || number(dto, "identifyLongitude") == 0) {
                    return answer(303, "无法定位请使用核销码核销。", null);
                }
                StandInServers.state("msf-confirm-asked").put(orderIds, customer);
            } else {
                Object code = StandInServers.state("msf-sign-codes").get(orderIds);
                if (code == null || !code.equals(text(dto, "identifyCode"))) {
                    return answer(302, "服务确认码不正确。", null);
                }
            }
            if (!dto.has("imgUrls") || dto.getAsJsonArray("imgUrls").size() == 0) {
                return answer(400, "至少需要一张照片。", null);
            }
            for (JsonElement url : dto.getAsJsonArray("imgUrls")) {
                String u = url.getAsString();
                if (!u.startsWith(IMAGES) || !StandInServers.state("msf-images").containsKey(u.substring(IMAGES.length()))) {
                    return answer(400, "照片未上传：" + u, null);
                }
            }
            StandInServers.state("msf-identified").put(orderIds, dto.toString());
            return answer(0, null, new JsonPrimitive(orderIds));
        }
    }
}
