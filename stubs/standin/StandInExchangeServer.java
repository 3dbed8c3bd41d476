/*
 * Stand-in for an Exchange or Microsoft 365 server, for runs and tests where none can be had. It is
 * not a mail server: it answers only the EWS SOAP calls that ews-java-api makes for
 * MicrosoftEWSProcessor (at /EWS/Exchange.asmx) and the Graph REST calls that the Graph SDK makes
 * for MicrosoftGraphProcessor (under /v1.0), and it checks no password. Each mailbox is a folder of
 * .eml files under the root folder, named by its address; a mail is read once a .read file stands
 * beside it, and sent copies go to the sender's sent folder.
 * Start: StandInExchangeServer PORT ROOT_FOLDER
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StandInExchangeServer {

    private final File root;
    private final Session session = Session.getInstance(new Properties());
    private final Map<String, MimeMessage> drafts = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();

    private StandInExchangeServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in Exchange server on http://127.0.0.1:" + args[0] + ", mailboxes in " + args[1]);
    }

    public static HttpServer start(int port, File root) throws Exception {
        StandInExchangeServer standIn = new StandInExchangeServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/EWS/Exchange.asmx", exchange -> standIn.answer(exchange, true));
        server.createContext("/v1.0/", exchange -> standIn.answer(exchange, false));
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, boolean ews) {
        try (exchange) {
            try {
                if (ews) {
                    ews(exchange);
                } else {
                    graph(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                respond(exchange, 500, "text/plain", String.valueOf(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- mailboxes ----

    private File mailbox(String address) {
        File folder = new File(root, address.toLowerCase());
        folder.mkdirs();
        return folder;
    }

    /** The inbox's mails, oldest (by file time) first, each as its id: the file name less .eml. */
    private List<String> inbox(String address, boolean unreadOnly, int max) {
        File folder = mailbox(address);
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".eml")
                && !(unreadOnly && new File(dir, name.replaceAll("\\.eml$", ".read")).exists()));
        // Mails are always listed oldest first by file time, then by name, from the first one.
        // Graph $orderby and $skip and EWS paging offsets are never read, unlike the real
        // services.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < files.length && i < max; i++) {
            ids.add(files[i].getName().replaceAll("\\.eml$", ""));
        }
        return ids;
    }

    private MimeMessage load(String address, String id) throws Exception {
        try (InputStream in = new FileInputStream(new File(mailbox(address), id + ".eml"))) {
            return new MimeMessage(session, in);
        }
    }

    private long received(String address, String id) {
        return new File(mailbox(address), id + ".eml").lastModified();
    }

    private void markRead(String address, String id) throws Exception {
        new File(mailbox(address), id + ".read").createNewFile();
    }

    /** Writes the mail to the inbox of each To, Cc and Bcc address, without its Bcc header, and to the sender's sent folder. */
    private void deliver(String from, MimeMessage message) throws Exception {
        Address[] recipients = message.getAllRecipients();
        message.setFrom(new InternetAddress(from));
        message.removeHeader("Bcc");
        message.setSentDate(new java.util.Date());
        message.saveChanges();
        String name = System.currentTimeMillis() + "-" + counter.incrementAndGet() + ".eml";
        List<File> folders = new ArrayList<>();
        for (Address recipient : recipients) {
            folders.add(mailbox(((InternetAddress) recipient).getAddress()));
        }
        folders.add(new File(mailbox(from), "sent"));
        for (File folder : folders) {
            folder.mkdirs();
            try (OutputStream out = new FileOutputStream(new File(folder, name))) {
                message.writeTo(out);
            }
        }
    }

    /**
     * Only To and Bcc recipients are taken from requests; Cc recipients are not read, so unlike
     * Exchange or Graph a Cc address receives nothing.
     */
    private MimeMessage newMessage(String subject, String html, List<String> to, List<String> bcc) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setSubject(subject, "UTF-8");
        for (String address : to) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
        }
        for (String address : bcc) {
            message.addRecipient(Message.RecipientType.BCC, new InternetAddress(address));
        }
        MimeBodyPart text = new MimeBodyPart();
        text.setContent(html == null ? "" : html, "text/html; charset=UTF-8");
        message.setContent(new MimeMultipart(text));
        return message;
    }

    private static void addAttachment(MimeMessage message, String name, byte[] content) throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(content, "application/octet-stream")));
        attachment.setFileName(name);
        Multipart multipart = (Multipart) message.getContent();
        multipart.addBodyPart(attachment);
        message.setContent(multipart);
    }

    private static void collectParts(Part part, StringBuilder body, List<Part> attachments) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                collectParts(multipart.getBodyPart(i), body, attachments);
            }
        } else if (part.getFileName() != null) {
            attachments.add(part);
        } else if (body.length() == 0 && part.isMimeType("text/*")) {
            body.append(part.getContent());
        }
    }

    private static String fromAddress(MimeMessage message) throws Exception {
        Address[] from = message.getFrom();
        return from == null ? "" : ((InternetAddress) from[0]).getAddress();
    }

    // ---- Exchange Web Services ----

    private static String xml(Object text) {
        return StringEscapeUtils.escapeXml10(String.valueOf(text));
    }

    private static List<Element> elements(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element parent, String localName) {
        List<Element> found = elements(parent, localName);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    private static List<String> addresses(Element message, String localName) {
        List<String> addresses = new ArrayList<>();
        for (Element recipients : elements(message, localName)) {
            for (Element address : elements(recipients, "EmailAddress")) {
                addresses.add(address.getTextContent().trim());
            }
        }
        return addresses;
    }

    private void ews(HttpExchange exchange) throws Exception {
        // ews-java-api answers the Basic challenge with its credentials; the user names the mailbox.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
            respond(exchange, 401, "text/plain", "");
            return;
        }
        String user = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":")[0];
        user = user.substring(user.lastIndexOf('\\') + 1);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
        Element request = elements(document.getDocumentElement(), "Body").get(0);
        request = (Element) request.getElementsByTagNameNS("*", "*").item(0);
        String operation = request.getLocalName();
        String id = elements(request, "ItemId").isEmpty() ? null : elements(request, "ItemId").get(0).getAttribute("Id");
        StringBuilder result = new StringBuilder();
        switch (operation) {
            // The requested folder is ignored and the inbox is always returned, unlike EWS.
            case "GetFolder":
                result.append("<m:Folders><t:Folder><t:FolderId Id=\"inbox\" ChangeKey=\"1\"/><t:DisplayName>Inbox</t:DisplayName></t:Folder></m:Folders>");
                break;
            case "FindItem":
                // Any restriction counts as the unread filter when its first Constant is false;
                // the field it names is never checked, whereas EWS evaluates the restriction.
                boolean unreadOnly = !elements(request, "Restriction").isEmpty()
                        && "false".equals(elements(request, "Constant").get(0).getAttribute("Value"));
                List<String> ids = inbox(user, unreadOnly,
                        Integer.parseInt(elements(request, "IndexedPageItemView").get(0).getAttribute("MaxEntriesReturned")));
                // TotalItemsInView is the number returned, not the mailbox total, and
                // IncludesLastItemInRange is always true, so unlike Exchange the client never
                // learns that more items remain.
                result.append("<m:RootFolder TotalItemsInView=\"").append(ids.size()).append("\" IncludesLastItemInRange=\"true\"><t:Items>");
                for (String found : ids) {
                    result.append("<t:Message><t:ItemId Id=\"").append(xml(found)).append("\" ChangeKey=\"1\"/></t:Message>");
                }
                result.append("</t:Items></m:RootFolder>");
                break;
            case "GetItem": {
                MimeMessage message = load(user, id);
                StringBuilder body = new StringBuilder();
                List<Part> attachments = new ArrayList<>();
                collectParts(message, body, attachments);
                result.append("<m:Items><t:Message><t:ItemId Id=\"").append(xml(id)).append("\" ChangeKey=\"1\"/>")
                        .append("<t:Subject>").append(xml(message.getSubject())).append("</t:Subject>")
                        .append("<t:Body BodyType=\"HTML\">").append(xml(body)).append("</t:Body><t:Attachments>");
                for (int i = 0; i < attachments.size(); i++) {
                    result.append("<t:FileAttachment><t:AttachmentId Id=\"").append(xml(id + ":" + i)).append("\"/><t:Name>")
                            .append(xml(attachments.get(i).getFileName())).append("</t:Name></t:FileAttachment>");
                }
                result.append("</t:Attachments><t:DateTimeReceived>").append(Instant.ofEpochMilli(received(user, id) / 1000 * 1000))
                        .append("</t:DateTimeReceived><t:From><t:Mailbox><t:EmailAddress>").append(xml(fromAddress(message)))
                        .append("</t:EmailAddress></t:Mailbox></t:From></t:Message></m:Items>");
                break;
            }
            case "GetAttachment": {
                String attachmentId = elements(request, "AttachmentId").get(0).getAttribute("Id");
                int separator = attachmentId.lastIndexOf(':');
                List<Part> attachments = new ArrayList<>();
                collectParts(load(user, attachmentId.substring(0, separator)), new StringBuilder(), attachments);
                Part attachment = attachments.get(Integer.parseInt(attachmentId.substring(separator + 1)));
                result.append("<m:Attachments><t:FileAttachment><t:AttachmentId Id=\"").append(xml(attachmentId)).append("\"/><t:Name>")
                        .append(xml(attachment.getFileName())).append("</t:Name><t:Content>")
                        .append(Base64.getEncoder().encodeToString(attachment.getInputStream().readAllBytes()))
                        .append("</t:Content></t:FileAttachment></m:Attachments>");
                break;
            }
            case "UpdateItem":
                // Every UpdateItem marks the mail read, whatever the change asks for; Exchange
                // applies the change itself, such as setting IsRead to false.
                markRead(user, id);
                result.append("<m:Items><t:Message><t:ItemId Id=\"").append(xml(id))
                        .append("\" ChangeKey=\"2\"/></t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>");
                break;
            case "CreateItem": {
                Element item = elements(request, "Message").get(0);
                MimeMessage message = newMessage(text(item, "Subject"), text(item, "Body"),
                        addresses(item, "ToRecipients"), addresses(item, "BccRecipients"));
                if ("SaveOnly".equals(request.getAttribute("MessageDisposition"))) {
                    String draftId = "draft-" + counter.incrementAndGet();
                    drafts.put(draftId, message);
                    result.append("<m:Items><t:Message><t:ItemId Id=\"").append(draftId).append("\" ChangeKey=\"1\"/></t:Message></m:Items>");
                } else {
                    deliver(user, message);
                    result.append("<m:Items/>");
                }
                break;
            }
            case "CreateAttachment": {
                String draftId = elements(request, "ParentItemId").get(0).getAttribute("Id");
                result.append("<m:Attachments>");
                for (Element attachment : elements(request, "FileAttachment")) {
                    addAttachment(drafts.get(draftId), text(attachment, "Name"), Base64.getDecoder().decode(text(attachment, "Content")));
                    // All attachments of one draft share the id draftId:a, where Exchange gives
                    // each attachment its own id.
                    result.append("<t:FileAttachment><t:AttachmentId Id=\"").append(draftId).append(":a\" RootItemId=\"")
                            .append(draftId).append("\" RootItemChangeKey=\"2\"/></t:FileAttachment>");
                }
                result.append("</m:Attachments>");
                break;
            }
            case "SendItem":
                // SaveItemToFolder is not read, so a sent copy is always kept; EWS keeps one only
                // when asked.
                deliver(user, drafts.remove(id));
                break;
            default:
                // An unknown operation ends as HTTP 500 with plain text through answer, where
                // Exchange replies with a SOAP fault.
                throw new IllegalArgumentException("Not answered by the stand-in: " + operation);
        }
        respond(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><t:ServerVersionInfo MajorVersion=\"14\""
                + " MinorVersion=\"2\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"/></s:Header><s:Body>"
                + "<m:" + operation + "Response xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
                + " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"><m:ResponseMessages>"
                + "<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + result + "</m:" + operation + "ResponseMessage></m:ResponseMessages></m:" + operation + "Response></s:Body></s:Envelope>");
    }

    // ---- Microsoft Graph ----

    private JsonObject graphMessage(String user, String id, boolean withAttachments) throws Exception {
        MimeMessage message = load(user, id);
        StringBuilder body = new StringBuilder();
        List<Part> attachments = new ArrayList<>();
        collectParts(message, body, attachments);
        JsonObject json = new JsonObject();
        json.addProperty("id", id);
        json.addProperty("subject", message.getSubject());
        json.addProperty("receivedDateTime", Instant.ofEpochMilli(received(user, id)).toString());
        JsonObject from = new JsonObject();
        from.add("emailAddress", new JsonObject());
        from.getAsJsonObject("emailAddress").addProperty("address", fromAddress(message));
        json.add("from", from);
        JsonObject itemBody = new JsonObject();
        itemBody.addProperty("contentType", "html");
        itemBody.addProperty("content", body.toString());
        json.add("body", itemBody);
        if (withAttachments) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < attachments.size(); i++) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("@odata.type", "#microsoft.graph.fileAttachment");
                attachment.addProperty("id", id + ":" + i);
                attachment.addProperty("name", attachments.get(i).getFileName());
                attachment.addProperty("contentBytes", Base64.getEncoder().encodeToString(attachments.get(i).getInputStream().readAllBytes()));
                list.add(attachment);
            }
            json.add("attachments", list);
        }
        return json;
    }

    private static List<String> addresses(JsonObject message, String member) {
        List<String> addresses = new ArrayList<>();
        if (message.has(member)) {
            for (JsonElement recipient : message.getAsJsonArray(member)) {
                addresses.add(recipient.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString());
            }
        }
        return addresses;
    }

    private void graph(HttpExchange exchange) throws Exception {
        // /v1.0/users/{user}/mailFolders/inbox/messages, /v1.0/users/{user}/messages/{id}, /v1.0/users/{user}/sendMail
        String[] path = exchange.getRequestURI().getPath().split("/");
        // The Authorization header is never looked at here, so Graph requests pass without any
        // token, while Graph itself answers 401.
        String user = path[3];
        String method = exchange.getRequestMethod();
        String tail = String.join("/", Arrays.copyOfRange(path, 4, path.length));
        if (method.equals("GET") && tail.equals("mailFolders/inbox/messages")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            JsonArray value = new JsonArray();
            // $filter is only searched for the text isRead eq false, so any other filter is
            // ignored, and no @odata.nextLink is sent when more mails remain, unlike Graph.
            for (String id : inbox(user, query.getOrDefault("$filter", "").contains("isRead eq false"),
                    Integer.parseInt(query.getOrDefault("$top", "10")))) {
                value.add(graphMessage(user, id, query.getOrDefault("$expand", "").contains("attachments")));
            }
            JsonObject page = new JsonObject();
            page.add("value", value);
            respond(exchange, 200, "application/json", page.toString());
        } else if (method.equals("PATCH") && path.length == 6 && path[4].equals("messages")) {
            JsonObject changes = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only isRead true is acted on: isRead false leaves the .read file in place, and other
            // changed properties are dropped, unlike Graph.
            if (changes.has("isRead") && changes.get("isRead").getAsBoolean()) {
                markRead(user, path[5]);
            }
            respond(exchange, 200, "application/json", graphMessage(user, path[5], false).toString());
        } else if (method.equals("POST") && (tail.equals("sendMail") || tail.equals("microsoft.graph.sendMail"))) {
            JsonObject message = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("message");
            MimeMessage mail = newMessage(message.has("subject") ? message.get("subject").getAsString() : "",
                    message.has("body") ? message.getAsJsonObject("body").get("content").getAsString() : "",
                    addresses(message, "toRecipients"), addresses(message, "bccRecipients"));
            if (message.has("attachments")) {
                for (JsonElement attachment : message.getAsJsonArray("attachments")) {
                    addAttachment(mail, attachment.getAsJsonObject().get("name").getAsString(),
                            Base64.getDecoder().decode(attachment.getAsJsonObject().get("contentBytes").getAsString()));
                }
            }
            // saveToSentItems is not read, so a sent copy is always kept, whereas Graph skips it
            // when that flag is false.
            deliver(user, mail);
            respond(exchange, 202, "application/json", "");
        } else {
            // Graph answers unknown routes with a JSON error body; this gives plain text.
            respond(exchange, 404, "text/plain", "Not answered by the stand-in");
        }
    }
}
