/*
 * Stand-in for the SOAP account service (a sign-in service, which is not rebuilt): LoginUser,
 * RegisteredUser and ForgetPassword as the app reads their answers, with the users kept in memory
 * for the stand-in's life.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AccountService implements HttpHandler {
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public static class User {
        public String sid;
        public int id;
        public String username;
        public String password;
        public String email;
        public String firstname;
        public String lastname;
        public String gender;
    }

    private final String sCode;
    private final Map<String, User> byName = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1000);

    public AccountService(String sCode) {
        this.sCode = sCode;
    }

    public User bySid(String sid) {
        for (User u : byName.values()) {
            if (u.sid.equals(sid)) {
                return u;
            }
        }
        return null;
    }

    public User byName(String username) {
        return byName.get(username);
    }

    /** The answer of one SOAP method to its parameters. */
    public String call(String method, Map<String, String> p) {
        if (!sCode.equals(p.get("SCode"))) {
            return "-2";
        }
        User user = byName.get(p.get("Username"));
        switch (method) {
            case "RegisteredUser":
                if (user != null) {
                    return "-1";
                }
                user = new User();
                user.sid = UUID.randomUUID().toString();
                user.id = nextId.incrementAndGet();
                user.username = p.get("Username");
                user.password = p.get("Password");
                user.email = p.get("Email");
                user.firstname = p.get("Firstname");
                user.lastname = p.get("Lastname");
                user.gender = p.get("Gender");
                byName.put(user.username, user);
                return user.sid + "aaawwl" + user.id;
            case "LoginUser":
                if (user == null || !user.password.equals(p.get("Password"))) {
                    return "0";
                }
                return user.sid + "aaawwl" + user.id;
            case "ForgetPassword":
                return user == null ? "-1" : "1";
            default:
                throw new IllegalArgumentException("no method " + method);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
            Element call = firstElement((Element) envelope.getElementsByTagNameNS(ENV, "Body").item(0));
            Map<String, String> params = new HashMap<>();
            for (Element p = firstElement(call); p != null; p = nextElement(p)) {
                params.put(p.getLocalName(), p.getTextContent());
            }
            // The method is taken from the local name of the Body's first element, and the
            // SOAPAction header is never read, unlike an ASP.NET ASMX service, which by default
            // routes a request by that header.
            String method = call.getLocalName();
            body = "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
                    + call(method, params) + "</" + method + "Result></" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e.getMessage()
                    + "</faultstring></soap:Fault>";
        }
        byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static Element firstElement(Element parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static Element nextElement(Element e) {
        Node n = e.getNextSibling();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }
}
