/*
 * Stand-in for the app's backend, which cannot be had here. Not part of the app: a
 * small test server that does the backend's work from the contract the app's callers show.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import static standin.RestServlet.ANY;
import static standin.School.str;

/**
 * Fees and payments (notes S3, J16 and 6.4): the school portal's fee page and payment history
 * (app.schoolportal.example/paytmpay/...), the payment requests of /notes/operate
 * (app.payments.example: create a transaction, txn_details, updatetxndetails) and the gateway's
 * pages. The gateway is billing, so this one takes no money: a transaction stays pending (1) until
 * the gateway answers, and the gateway answers unpaid (2, failed); a pending one the app reports
 * abandoned becomes cancelled (4). Only tests start the server with -Dstandin.gateway=paid, which
 * makes the gateway answer paid (3) so the app's paid branch can be checked; a paid transaction is
 * then a receipt of the history. Fees come from the "fees" section of school.json.
 */
final class Payments {

    /** The request name of the app's payment request (NotesAPI.getLinkandTransactionId). */
    static final String CREATE = "paymentrequest";
    static final String GATEWAY = "https://app.payments.example/payment/";
    static final String PORTAL = "https://app.schoolportal.example/paytmpay/";

    static final int PENDING = 1, FAILED = 2, PAID = 3, CANCELLED = 4;

    static final class Txn {
        String id, userId, paidFor, amount, fee, tax, purpose, email, receiptId;
        long created;
        int status = PENDING;
    }

    private static final Map<String, Txn> TXNS = new LinkedHashMap<>();
    private static long nextTxn = 900001;

    private Payments() {
    }

    static void register() {
        RestServlet.operation(ANY, "/notes/operate", CREATE, Payments::create);
        RestServlet.operation(ANY, "/notes/operate", "txn_details", (req, school) -> {
            Txn txn = ownTxn(req, school);
            return RestServlet.Reply.ok(txnReply("txn_details", txn));
        });
        RestServlet.operation(ANY, "/notes/operate", "updatetxndetails", (req, school) -> {
            Txn txn = ownTxn(req, school);
            if (!String.valueOf(CANCELLED).equals(req.getParameter("status"))) {
                throw new School.Refusal(503, "the app reports only abandoned payments (status 4)");
            }
            synchronized (TXNS) {
                if (txn.status == PENDING) {
                    txn.status = CANCELLED;
                }
            }
            return RestServlet.Reply.ok(txnReply("updatetxndetails", txn));
        });
        RestServlet.route(ANY, "/payment/pay", Payments::gatewayPage);
        RestServlet.route(ANY, "/payment/charge", Payments::charge);
        RestServlet.route(ANY, "/payment/generatepaymenturl", (req, school) ->
                page("Payment", "<p>The payment gateway has answered; the app now asks the school for the result.</p>"));
        RestServlet.route(ANY, "/paytmpay/payment-list/", Payments::history);
        RestServlet.route(ANY, "/paytmpay/pay-fee/", Payments::feePage);
        RestServlet.route(ANY, "/paytmpay/receipt/", Payments::receipt);
    }

    private static boolean gatewayPays() {
        return "paid".equals(System.getProperty("standin.gateway"));
    }

    /** A payment request: paymentinfo {paidforuserid, amount, comments, emailid, gateway_provider}. */
    private static RestServlet.Reply create(HttpServletRequest req, School school) {
        School.Login login = school.authorizeUser(req.getParameter("user_id"), req.getParameter("token"));
        String key = CREATE + "|" + req.getParameter("requestid");
        JsonObject given = req.getParameter("requestid") == null ? null : school.replyGiven(login, key);
        if (given != null) {
            return RestServlet.Reply.ok(given);
        }
        JsonObject info = School.parseObject(req.getParameter("paymentinfo"));
        String paidFor = school.actingUser(login, str(info, "paidforuserid"));
        BigDecimal amount;
        try {
            amount = new BigDecimal(School.strOr(info, "amount", "").trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw new School.Refusal(503, "the amount is not a number");
        }
        if (amount.signum() <= 0) {
            throw new School.Refusal(503, "the amount must be more than zero");
        }
        JsonObject rates = fees(school);
        BigDecimal fee = amount.multiply(BigDecimal.valueOf(School.intOr(rates, "gatewayFeePercent", 0)))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        BigDecimal tax = fee.multiply(BigDecimal.valueOf(School.intOr(rates, "gatewayTaxPercent", 0)))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        Txn txn = new Txn();
        synchronized (TXNS) {
            txn.id = "TXN" + nextTxn++;
            txn.userId = login.userId;
            txn.paidFor = paidFor;
            txn.amount = amount.toPlainString();
            txn.fee = fee.toPlainString();
            txn.tax = tax.toPlainString();
            txn.purpose = School.strOr(info, "comments", "");
            txn.email = str(info, "emailid");
            txn.created = System.currentTimeMillis();
            TXNS.put(txn.id, txn);
        }
        JsonObject response = new JsonObject();
        response.addProperty("paymentlink", GATEWAY + "pay");
        response.addProperty("txnid", txn.id);
        response.addProperty("commentsfield", "purpose");
        response.addProperty("txnidfield", "txnid");
        response.addProperty("feeamount", txn.fee);
        response.addProperty("feetax", txn.tax);
        response.addProperty("createdts", School.ts(txn.created));
        response.addProperty("divname", str(school.section("divinfo"), "name"));
        JsonObject body = new JsonObject();
        body.addProperty("request", CREATE);
        body.addProperty("success", 1);
        body.addProperty("response_code", 200);
        body.add("response", response);
        if (req.getParameter("requestid") != null) {
            school.rememberReply(login, key, body);
        }
        return RestServlet.Reply.ok(body);
    }

    /** The transaction a txnid names, if it belongs to the user_id and token of the request. */
    private static Txn ownTxn(HttpServletRequest req, School school) {
        School.Login login = school.authorizeUser(req.getParameter("user_id"), req.getParameter("token"));
        Txn txn;
        synchronized (TXNS) {
            txn = TXNS.get(req.getParameter("txnid"));
        }
        if (txn == null || !(txn.userId.equals(login.userId) || school.childrenOf(login.userId).contains(txn.userId))) {
            throw new School.Refusal(503, "no such transaction: " + req.getParameter("txnid"));
        }
        return txn;
    }

    private static JsonObject txnReply(String request, Txn txn) {
        JsonObject details = new JsonObject();
        synchronized (TXNS) {
            details.addProperty("status", txn.status);
        }
        details.addProperty("txnid", txn.id);
        JsonObject response = new JsonObject();
        response.add("txndetails", details);
        JsonObject body = new JsonObject();
        body.addProperty("request", request);
        body.addProperty("success", 1);
        body.add("response", response);
        return body;
    }

    // ---------------------------------------------------------------- the gateway's pages

    /** The page at paymentlink + the app's tail (?data_purpose=..&data_txnid=..&data_amount=..). */
    private static RestServlet.Reply gatewayPage(HttpServletRequest req, School school) {
        Txn txn;
        synchronized (TXNS) {
            txn = TXNS.get(req.getParameter("data_txnid"));
        }
        if (txn == null) {
            return page(404, "Payment", "<p>No such payment request.</p>");
        }
        BigDecimal total = new BigDecimal(txn.amount).add(new BigDecimal(txn.fee)).add(new BigDecimal(txn.tax));
        return page("Payment", "<p>" + html(str(school.section("divinfo"), "name")) + "</p>"
                + "<p>" + html(txn.purpose) + "</p><p>Amount: Rs. " + total.toPlainString() + "</p>"
                + "<form method=\"post\" action=\"" + GATEWAY + "charge\">"
                + "<input type=\"hidden\" name=\"txnid\" value=\"" + html(txn.id) + "\"/>"
                + "<button type=\"submit\">Pay</button></form>");
    }

    /** The gateway's answer to the pay button: unpaid (or paid, for tests), then back to the school. */
    private static RestServlet.Reply charge(HttpServletRequest req, School school) {
        Txn txn;
        synchronized (TXNS) {
            txn = TXNS.get(req.getParameter("txnid"));
            if (txn != null && txn.status == PENDING) {
                txn.status = gatewayPays() ? PAID : FAILED;
                if (txn.status == PAID) {
                    txn.receiptId = "RCPT" + txn.id.substring(3);
                }
            }
        }
        if (txn == null) {
            return page(404, "Payment", "<p>No such payment request.</p>");
        }
        return RestServlet.Reply.redirect(GATEWAY + "generatepaymenturl?txnid="
                + URLEncoder.encode(txn.id, StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- the school portal

    /** The students a portal id stands for: a login id (the user and their children) or a student's uid. */
    private static List<School.User> students(School school, String id) {
        List<School.User> out = new ArrayList<>();
        School.Login login = school.openLogin(id);
        if (login != null) {
            out.add(school.user(login.userId));
            for (String child : school.childrenOf(login.userId)) {
                out.add(school.user(child));
            }
            return out;
        }
        for (Map.Entry<String, JsonElement> e : fees(school).getAsJsonObject("students").entrySet()) {
            School.User u = school.user(e.getKey());
            if (u != null && id.equals(u.uid)) {
                out.add(u);
            }
        }
        return out;
    }

    private static String lastSegment(HttpServletRequest req) {
        String path = req.getRequestURI();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** GET paytmpay/pay-fee/{login id or student uid}: the fees due and the payments on record. */
    private static RestServlet.Reply feePage(HttpServletRequest req, School school) {
        List<School.User> students = students(school, lastSegment(req));
        if (students.isEmpty()) {
            return page(404, "Fees", "<p>No student found.</p>");
        }
        StringBuilder html = new StringBuilder();
        for (School.User u : students) {
            JsonElement items = fees(school).getAsJsonObject("students").get(u.id);
            if (items == null) {
                continue;
            }
            html.append("<h2>").append(html(u.fname + " " + u.lname)).append(" (").append(html(u.classname)).append(")</h2><table>");
            for (JsonElement e : items.getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                boolean paid = paidFor(u, str(item, "purpose"));
                html.append("<tr><td>").append(html(str(item, "purpose"))).append("</td><td>Rs. ").append(html(str(item, "amount")))
                        .append("</td><td>due ").append(html(str(item, "due"))).append("</td><td>")
                        .append(paid ? "Paid" : "Unpaid").append("</td></tr>");
            }
            html.append("</table><ul>");
            synchronized (TXNS) {
                for (Txn t : TXNS.values()) {
                    if (t.paidFor.equals(u.id)) {
                        html.append("<li>").append(School.ts(t.created)).append(" ").append(html(t.purpose)).append(" Rs. ")
                                .append(t.amount).append(": ").append(statusName(t.status)).append("</li>");
                    }
                }
            }
            html.append("</ul>");
        }
        return page("Fees", html.toString());
    }

    /** A fee is paid by a paid transaction for it, made for the student or by their parent. */
    private static boolean paidFor(School.User student, String purpose) {
        synchronized (TXNS) {
            for (Txn t : TXNS.values()) {
                if (t.status == PAID && (t.paidFor.equals(student.id) || t.paidFor.equals(student.parentId))
                        && t.purpose.equalsIgnoreCase(purpose)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String statusName(int status) {
        switch (status) {
            case PAID:
                return "paid";
            case FAILED:
                return "failed";
            case CANCELLED:
                return "cancelled";
            default:
                return "pending";
        }
    }

    /** GET paytmpay/payment-list/{login id}: the receipts of the paid transactions (PaymentHistoryModel). */
    private static RestServlet.Reply history(HttpServletRequest req, School school) {
        School.Login login = school.openLogin(lastSegment(req));
        if (login == null) {
            throw new School.Refusal(502, "login is not known");
        }
        List<String> ids = new ArrayList<>(school.childrenOf(login.userId));
        ids.add(login.userId);
        JsonArray receipts = new JsonArray();
        synchronized (TXNS) {
            for (Txn t : TXNS.values()) {
                if (t.status == PAID && ids.contains(t.paidFor)) {
                    School.User u = school.user(t.paidFor);
                    JsonObject r = new JsonObject();
                    r.addProperty("receipt_id", t.receiptId);
                    r.addProperty("date", School.ts(t.created).substring(0, 10));
                    r.addProperty("paid_amount", t.amount);
                    r.addProperty("payment_method", "Online");
                    r.addProperty("uid", u.uid);
                    r.addProperty("name", u.fname + " " + u.lname);
                    r.addProperty("receipt_url", PORTAL + "receipt/" + t.receiptId);
                    receipts.add(r);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.add("response", receipts);
        return RestServlet.Reply.ok(body);
    }

    private static RestServlet.Reply receipt(HttpServletRequest req, School school) {
        String id = lastSegment(req);
        synchronized (TXNS) {
            for (Txn t : TXNS.values()) {
                if (id.equals(t.receiptId)) {
                    return page("Receipt " + id, "<p>" + html(t.purpose) + ": Rs. " + t.amount + " received on "
                            + School.ts(t.created) + ".</p>");
                }
            }
        }
        return page(404, "Receipt", "<p>No such receipt.</p>");
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject fees(School school) {
        return school.section("fees");
    }

    private static RestServlet.Reply page(String title, String body) {
        return page(200, title, body);
    }

    private static RestServlet.Reply page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body>"
                + "<h1>" + html(title) + "</h1>" + body + "</body></html>";
        return RestServlet.Reply.content(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
