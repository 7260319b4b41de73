/*
 * Stand-in for the QuickText SMS web service, for runs and tests on this machine; it is not the
 * real service. One small program on the JDK's HTTP server with an in-memory store, serving only
 * the calls that the app makes (SmsService, JsonPostTask and UrlGetTask). Accounts, bulk number
 * groups and the price table come from a data file (stubs/standin.txt); there is no sign-up.
 * mobile/code prints its code on this program's output, standing in for the SMS network.
 *
 * Start: java stubs/standin/SmsWebService.java [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SmsWebService {
    /** Units that a verified mobile number earns, once per account. */
    static final double FREE_CREDIT = 10;
    static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\u00d8\u00f8\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e`\u00c6\u00e6\u00df\u00c9 !\"#\u00a4%&'()*+=,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc`\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0\n",
            GSM_EXTENSION = "^{}\\[~]|\u20ac";

    private final HttpServer server;
    private final PrintStream out;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final List<Object> prices = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    static class Account {
        String password, apikey, firstname, lastname, sendername, mobile, pendingMobile, pendingCode;
        double balance;
        boolean freeCreditGiven;
        final List<Map<String, Object>> groups = new ArrayList<>(), messages = new ArrayList<>(),
                numberGroups = new ArrayList<>(), notifications = new ArrayList<>(), payments = new ArrayList<>();
        final Map<Object, List<Object>> contacts = new LinkedHashMap<>(), reports = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String data = args.length > 1 ? args[1] : "stubs/standin.txt";
        SmsWebService service = new SmsWebService(port, Files.readAllLines(Paths.get(data)), System.out);
        System.out.println("SMS web service stand-in on http://127.0.0.1:" + service.port() + "/");
    }

    /** Serves on 127.0.0.1 (port 0: any free port) with the records of the data file's lines. */
    public SmsWebService(int port, List<String> data, PrintStream out) throws IOException {
        this.out = out;
        for (String line : data) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("account")) {
                Account a = new Account();
                a.password = f[2];
                a.firstname = f[3];
                a.lastname = f[4];
                a.sendername = f[5];
                a.mobile = f[6];
                a.balance = Double.parseDouble(f[7]);
                a.apikey = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                accounts.put(f[1], a);
            } else if (f[0].equals("numbers")) {
                accounts.get(f[1]).numberGroups.add(obj("id", id(), "title", f[2],
                        "contact_count", String.valueOf(f[3].split(",").length), "numbers", f[3]));
            } else if (f[0].equals("price")) {
                prices.add(obj("minunits", f[1], "maxunits", f[2], "symbol", f[3], "price", f[4]));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> q = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply, type = "application/json";
        int code = 200;
        try {
            switch (path) {
                case "chat":
                    type = "text/html";
                    reply = "<html><body><p>This is the chat stand-in of the SMS web service.</p></body></html>";
                    break;
                case "contacts/add":
                case "balance":
                case "mobile/code":
                case "mobile/verify":
                    type = "text/plain";
                    reply = plainCall(path, q);
                    break;
                case "sms/send":
                case "contacts/upload":
                    reply = postCall(path, Json.parse(body));
                    break;
                default:
                    reply = getCall(path, q);
            }
        } catch (RuntimeException e) {
            e.printStackTrace(out);
            code = 400;
            reply = "Bad request";
        }
        if (reply == null) {
            code = 404;
            reply = "Not found";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    // JSON replies: {"response": {"status": ..., ...}}
    private static String response(String status, Object... fields) {
        Map<String, Object> r = obj("status", status);
        r.putAll(obj(fields));
        return Json.write(obj("response", r));
    }

    private static String error(String status, String message) {
        return response(status, "message", message);
    }

    private Account auth(String username, String apikey) {
        Account a = accounts.get(username);
        return a != null && a.apikey.equals(apikey) ? a : null;
    }

    private String getCall(String path, Map<String, String> q) {
        if (path.equals("login")) {
            Account a = accounts.get(q.get("username"));
            if (a == null || !a.password.equals(q.get("password")))
                return error("AUTH_FAILURE", "Incorrect username or password");
            return response("SUCCESS", "apikey", a.apikey, "firstname", a.firstname, "lastname", a.lastname,
                    "sendername", a.sendername, "mobile", a.mobile, "verified", a.mobile.isEmpty() ? "0" : "1",
                    "balance", money(a.balance));
        }
        Account a = auth(q.get("username"), q.get("apikey"));
        if (a == null)
            return error("AUTH_FAILURE", "Incorrect username or API key");
        switch (path) {
            case "contactgroups":
                List<Object> groups = new ArrayList<>();
                for (Map<String, Object> g : a.groups)
                    groups.add(withCount(a, g));
                return response("SUCCESS", "data", groups);
            case "contactgroups/create": {
                String title = q.getOrDefault("title", "").trim();
                if (title.isEmpty() || find(a.groups, "title", title) != null)
                    return error("INVALID_GROUP", "Choose a group name that is not empty and not in use");
                Map<String, Object> g = obj("id", id(), "title", title, "description",
                        q.getOrDefault("description", ""), "created", now());
                a.groups.add(g);
                a.contacts.put(g.get("id"), new ArrayList<>());
                return response("SUCCESS", "data", withCount(a, g));
            }
            case "contactgroups/delete": {
                Map<String, Object> g = find(a.groups, "id", q.get("id"));
                if (g == null)
                    return error("MISSING_GROUP", "No such contact group");
                a.groups.remove(g);
                a.contacts.remove(g.get("id"));
                return response("SUCCESS");
            }
            case "contacts": {
                List<Object> contacts = a.contacts.get(q.get("id"));
                return contacts == null ? error("MISSING_GROUP", "No such contact group") : response("SUCCESS", "data", contacts);
            }
            case "bulknumbers":
                return response("SUCCESS", "data", a.numberGroups);
            case "messages": {
                String typeId = String.valueOf(List.of("sent", "scheduled", "draft").indexOf(q.get("type")) + 1);
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> m : a.messages)
                    if (m.get("messagetype_id").equals(typeId))
                        list.add(m);
                return response("SUCCESS", "data", list);
            }
            case "messages/delete":
                for (String id : q.getOrDefault("ids", "").split(",")) {
                    a.messages.remove(find(a.messages, "id", id));
                    a.reports.remove(id);
                }
                return response("SUCCESS");
            case "messages/dlr":
                return response("SUCCESS", "data", a.reports.getOrDefault(q.get("id"), new ArrayList<>()));
            case "notifications":
                return response("SUCCESS", "data", a.notifications);
            case "prices":
                return response("SUCCESS", "data", prices);
            case "payments/add": {
                double amount = Double.parseDouble(q.getOrDefault("amountpaid", "0"));
                if (amount < 1 || q.getOrDefault("date", "").isEmpty())
                    return error("INVALID_PAYMENT", "Give the amount and the date of the payment");
                Map<String, Object> payment = new LinkedHashMap<>(q);
                payment.remove("username");
                payment.remove("apikey");
                a.payments.add(payment);
                a.notifications.add(obj("displayname", "QuickText", "messagetext", "Your payment of " + money(amount)
                        + " into bank account " + q.get("bankname") + " on " + q.get("date") + " (" + q.get("location")
                        + ", depositor " + q.get("depositor") + ", teller " + q.get("tellernumber")
                        + ") has been recorded and will be credited once confirmed.", "dispatchtime", now()));
                return response("SUCCESS");
            }
            default:
                return null;
        }
    }

    // UrlGetTask's calls: plain replies "SUCCESS|text" or "CODE|ERROR"
    private String plainCall(String path, Map<String, String> q) {
        Account a = auth(q.get("username"), q.get("apikey"));
        if (a == null)
            return "AUTH_FAILURE|ERROR";
        String mobile = q.getOrDefault("mobile", q.getOrDefault("mobilenumber", ""));
        switch (path) {
            case "contacts/add":
                List<Object> contacts = a.contacts.get(q.get("group"));
                if (contacts == null)
                    return "MISSING_GROUP|ERROR";
                if (q.getOrDefault("firstname", "").trim().isEmpty())
                    return "MISSING_FIRSTNAME|ERROR";
                if (!validNumber(mobile))
                    return "INVALID_CONTACT|ERROR";
                contacts.add(obj("id", id(), "title", q.getOrDefault("title", ""), "firstname", q.get("firstname"),
                        "lastname", q.getOrDefault("lastname", ""), "mobilenumber", mobile));
                return "SUCCESS|Contact added";
            case "balance":
                return "SUCCESS|" + money(a.balance);
            case "mobile/code":
                if (!validNumber(mobile))
                    return "INVALID_CONTACT|ERROR";
                a.pendingMobile = mobile;
                a.pendingCode = String.valueOf(1000 + random.nextInt(9000));
                out.println("SMS to " + mobile + ": your QuickText verification code is " + a.pendingCode);
                out.flush();
                return "SUCCESS|A verification code has been sent to " + mobile;
            default: // mobile/verify
                if (a.pendingCode == null || !a.pendingCode.equals(q.get("code")) || !mobile.equals(a.pendingMobile))
                    return "INVALID_CODE|ERROR";
                a.pendingCode = null;
                a.mobile = mobile;
                if (!a.freeCreditGiven)
                    a.balance += FREE_CREDIT;
                a.freeCreditGiven = true;
                return "SUCCESS|" + money(a.balance);
        }
    }

    // JsonPostTask's calls: the JSON body carries its own auth; replies give totalsent
    @SuppressWarnings("unchecked")
    private String postCall(String path, Object body) {
        Map<String, Object> request = (Map<String, Object>) ((Map<String, Object>) body)
                .get(path.equals("sms/send") ? "SMS" : "contacts");
        Map<String, Object> auth = (Map<String, Object>) request.get("auth");
        Account a = auth(String.valueOf(auth.get("username")), String.valueOf(auth.get("apikey")));
        if (a == null)
            return error("AUTH_FAILURE", "Incorrect username or API key");
        if (path.equals("contacts/upload")) {
            List<Object> contacts = a.contacts.get(String.valueOf(request.get("group")));
            if (contacts == null)
                return error("MISSING_GROUP", "No such contact group");
            int added = 0;
            for (Object o : (List<Object>) request.get("contact")) {
                Map<String, Object> c = (Map<String, Object>) o;
                String number = String.valueOf(c.get("mobilenumber"));
                if (String.valueOf(c.get("firstname")).trim().isEmpty() || !validNumber(number))
                    continue;
                contacts.add(obj("id", id(), "title", "", "firstname", c.get("firstname"), "lastname", "",
                        "mobilenumber", number));
                added++;
            }
            return response("SUCCESS", "totalsent", String.valueOf(added));
        }
        Map<String, Object> message = (Map<String, Object>) request.get("message");
        List<Object> recipients = (List<Object>) request.get("recipients");
        String text = String.valueOf(message.get("messagetext"));
        // Only international numbers of this network (234 and ten digits) can be reached
        if (recipients != null)
            recipients.removeIf(number -> !String.valueOf(number).matches("234\\d{10}"));
        if (recipients == null || recipients.isEmpty())
            return error("MISSING_NUMBERS", "No valid numbers");
        if (text.isEmpty())
            return error("MISSING_MESSAGE", "The message is empty");
        // Parts as the app counts them: one up to 160 characters, then 153 each (306, 459, ...)
        int characters = smsCharacters(text);
        int volume = recipients.size() * (characters <= 160 ? 1 : (characters + 152) / 153);
        String dispatch = String.valueOf(message.getOrDefault("dispatchtime", ""));
        Date when = parseDate(dispatch);
        boolean draft = "draft".equals(message.get("type"));
        String typeId = draft ? "3" : when.after(new Date()) ? "2" : "1";
        if (!draft) {
            if (a.balance < volume)
                return error("INSUFFICIENT_CREDIT", "Your balance is too low for this message");
            a.balance -= volume;
        }
        String sender = String.valueOf(message.getOrDefault("sender", ""));
        Map<String, Object> m = obj("id", id(), "displayname", sender.isEmpty() ? a.sendername : sender,
                "messagetext", text, "volume", String.valueOf(volume),
                "dispatchtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(when), "messagetype_id", typeId);
        a.messages.add(0, m);
        List<Object> reports = new ArrayList<>();
        if (typeId.equals("1"))
            for (Object number : recipients)
                reports.add(obj("mobilenumber", String.valueOf(number), "status", "SENT", "dlrstatus_id", "2"));
        a.reports.put(m.get("id"), reports);
        return response("SUCCESS", "totalsent", String.valueOf(recipients.size()));
    }

    // Characters as the app's counter weighs them: GSM 1, GSM extension 2, any other 8
    static int smsCharacters(String text) {
        int count = 0;
        for (char c : text.toCharArray())
            count += GSM.indexOf(c) >= 0 ? 1 : GSM_EXTENSION.indexOf(c) >= 0 ? 2 : 8;
        return count;
    }

    private Map<String, Object> withCount(Account a, Map<String, Object> group) {
        Map<String, Object> g = new LinkedHashMap<>(group);
        g.put("contact_count", String.valueOf(a.contacts.get(group.get("id")).size()));
        return g;
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, Object value) {
        for (Map<String, Object> m : list)
            if (m.get(key).equals(value))
                return m;
        return null;
    }

    private static boolean validNumber(String number) {
        return number.matches("\\d{10,13}");
    }

    private static Date parseDate(String text) {
        for (String format : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"})
            try {
                return new SimpleDateFormat(format).parse(text);
            } catch (ParseException ignored) {
            }
        return new Date();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String money(double amount) {
        return String.format("%.2f", amount);
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    /** JSON as maps, lists and strings (numbers are kept as their text). */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            return new Json(s).value();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                    sb.append(sb.length() == 0 ? "" : ",").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return "{" + sb + "}";
            }
            if (v instanceof List) {
                for (Object o : (List<?>) v)
                    sb.append(sb.length() == 0 ? "" : ",").append(write(o));
                return "[" + sb + "]";
            }
            if (!(v instanceof String))
                return String.valueOf(v);
            for (char c : ((String) v).toCharArray())
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return "\"" + sb + "\"";
        }

        private char peek() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
            return s.charAt(i);
        }

        // Steps over a comma (true: more follows) or the closing bracket (false)
        private boolean more(char close) {
            char c = peek();
            i++;
            if (c == ',' || c == close)
                return c == ',';
            throw new IllegalArgumentException("Bad JSON at " + i);
        }

        private Object value() {
            char c = peek();
            if (c == '{') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                if (peek() == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = (String) value();
                    if (peek() != ':')
                        throw new IllegalArgumentException("Bad JSON at " + i);
                    i++;
                    map.put(key, value());
                } while (more('}'));
                return map;
            }
            if (c == '[') {
                i++;
                List<Object> list = new ArrayList<>();
                if (peek() == ']') {
                    i++;
                    return list;
                }
                do
                    list.add(value());
                while (more(']'));
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(ch) >= 0) {
                            ch = "\b\f\n\r\t".charAt("bfnrt".indexOf(ch));
                        }
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",:}] \n\r\t".indexOf(s.charAt(i)) < 0)
                i++;
            String word = s.substring(start, i);
            return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
        }
    }
}
