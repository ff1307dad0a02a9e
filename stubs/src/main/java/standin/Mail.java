package standin;

/*
 * Stand-in server part: the app's mail. It keeps messages
 * between accounts and the support desk "SC_CS" (sender, receiver, type, subject, text, thread
 * root, attachments), and for each message a mailbox entry of the sender (sent tab) and one of the
 * receiver (inbox), each read, trashed or purged on its own. The unread counts that
 * merchants/newquicknews and the login report (Account.unreadMessages / unreadNotifications) are
 * kept equal to the unread inbox entries: notifications (type 3) and the other types.
 *
 *   GET  api/im/message     MailMessage {author, limit, sort, offset, filter "k=v,k!=v,…"}: the
 *                           mailbox tabs (to=, from=, deleted=notnull,trash=), or a thread (is_from=1,id=
 *                           for its root, author=,rootId= for its replies) -> data[] rows, total
 *   POST api/im/message     JSON send {from, to, type, rootId, subject, content, listfile[]}, or form
 *                           {id="ids,ids,…", state read|deleted|trash}
 *   GET  api/im/attachment  {author, id_message, id[, all]} -> data[]{nama_file, raw_file (Base64)}
 *   GET  web/livechat       the live chat page of the config's prop:conf:url livechat
 */

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class Mail implements StandInServer.Handler {

    /** The support desk's mailbox (complaints go there, notifications come from there). */
    public static final String CS = "SC_CS";
    public static final int TO_MEMBER = 1, COMPLAINT = 2, NOTIFICATION = 3;

    public static final class Attachment {
        public int id;
        public String name, type;
        public byte[] bytes;
    }

    public static final class Message {
        public int id, rootId, type;
        public String from, to, subject, content, created;
        public final List<Attachment> files = new ArrayList<>();
    }

    /** A message in one owner's mailbox: read ("" = unread), deleted ("" = not in the trash), purged. */
    public static final class Entry {
        public int ids;
        public Message m;
        public String owner, read = "", deleted = "";
        public boolean purged;
    }

    private static final Map<StandInServer, Mail> ALL = new WeakHashMap<>();

    private final StandInServer server;
    private final List<Message> messages = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private int nextId = 501, nextIds = 9001, nextFile = 71;

    static void register(StandInServer s) {
        Mail mail = new Mail(s);
        synchronized (ALL) {
            ALL.put(s, mail);
        }
        s.route("api/im/message", mail);
        s.route("api/im/attachment", mail);
        s.route("web/livechat", mail);
        mail.seed();
    }

    /** The mail store of a server (for tests and tools). */
    public static Mail of(StandInServer s) {
        synchronized (ALL) {
            return ALL.get(s);
        }
    }

    private Mail(StandInServer server) {
        this.server = server;
    }

    @Override
    public Object handle(Req r) {
        if (r.path.equals("livechat")) return liveChat();
        if (r.path.equals("im/attachment")) return attachment(r);
        if (r.method.equals("POST")) return r.params.containsKey("state") ? state(r) : send(r);
        return list(r);
    }

    // ------------------------------------------------------------------ the mailbox, as tests read it

    /** The owner's entries of a tab: "inbox", "sent" or "trash", newest first. */
    public List<Entry> box(String owner, String tab) {
        synchronized (server) {
            List<Entry> l = new ArrayList<>();
            for (Entry e : entries) {
                if (!e.owner.equals(owner) || e.purged) continue;
                boolean trash = !e.deleted.isEmpty();
                if (tab.equals("trash") ? trash : !trash && owner.equals(tab.equals("inbox") ? e.m.to : e.m.from)) l.add(e);
            }
            Collections.sort(l, order("-created"));
            return l;
        }
    }

    /** Unread inbox entries of the owner, of notifications (true) or of the other types (false). */
    public int unread(String owner, boolean notifications) {
        int n = 0;
        for (Entry e : box(owner, "inbox")) {
            if (e.read.isEmpty() && (e.m.type == NOTIFICATION) == notifications) n++;
        }
        return n;
    }

    // ------------------------------------------------------------------ GET im/message

    private Object list(Req r) {
        String author = r.str("author");
        if (r.accounts().find(author) == null) return Req.api("14", "ID Agen " + author + " tidak terdaftar");
        List<String[]> terms = terms(r.str("filter"));
        boolean thread = false;
        for (String[] t : terms) thread |= t[0].equals("is_from") || t[0].equals("rootId");

        List<Object[]> rows = new ArrayList<>();
        if (thread) {
            for (Message m : messages) {
                if (party(m, author) && matches(m, null, terms, author)) rows.add(new Object[]{m, null});
            }
            if (rows.isEmpty() && has(terms, "is_from")) return Req.api("14", "Pesan tidak ditemukan");
        } else {
            for (Entry e : entries) {
                if (e.owner.equals(author) && !e.purged && matches(e.m, e, terms, author)) rows.add(new Object[]{e.m, e});
            }
        }
        final Comparator<Entry> cmp = order(r.str("sort"));
        Collections.sort(rows, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return cmp.compare(asEntry(a), asEntry(b));
            }
        });
        int from = (int) Math.min(Math.max(r.num("offset", 0), 0), rows.size());
        int to = (int) Math.min(rows.size(), from + Math.max(r.num("limit", 20), 0));
        List<Object> data = new ArrayList<>();
        for (Object[] row : rows.subList(from, to)) {
            data.add(row[1] == null ? threadRow((Message) row[0]) : boxRow((Entry) row[1]));
        }
        return Json.map("rc", "00", "data", data, "total", String.valueOf(rows.size()));
    }

    private static Entry asEntry(Object[] row) {
        if (row[1] != null) return (Entry) row[1];
        Entry e = new Entry();
        e.m = (Message) row[0];
        return e;
    }

    /** "deleted=null,to=BB0001,type!=2" -> [key, op, value] with op "=" or "!=". */
    private static List<String[]> terms(String filter) {
        List<String[]> l = new ArrayList<>();
        for (String part : filter.split(",")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            boolean not = part.charAt(eq - 1) == '!';
            l.add(new String[]{part.substring(0, not ? eq - 1 : eq).trim(), not ? "!=" : "=", part.substring(eq + 1).trim()});
        }
        return l;
    }

    private static boolean has(List<String[]> terms, String key) {
        for (String[] t : terms) if (t[0].equals(key)) return true;
        return false;
    }

    /** A thread's message (entry null) or a mailbox entry against every term of the filter. */
    private static boolean matches(Message m, Entry e, List<String[]> terms, String author) {
        for (String[] t : terms) {
            String v;
            switch (t[0]) {
                case "to": v = m.to; break;
                case "from": v = m.from; break;
                case "type": v = String.valueOf(m.type); break;
                case "id": v = String.valueOf(m.id); break;
                case "rootId": v = String.valueOf(m.rootId); break;
                case "author":
                    if (!party(m, t[2])) return false;
                    continue;
                case "trash":
                    if (e == null || !e.owner.equals(t[2]) || e.deleted.isEmpty()) return false;
                    continue;
                case "deleted":
                    // A thread is read whole wherever its rows lie; only the mailbox tabs tell trash apart.
                    if (e != null && e.deleted.isEmpty() != t[2].equals("null")) return false;
                    continue;
                default:
                    continue;
            }
            if (v.equalsIgnoreCase(t[2]) == t[1].equals("!=")) return false;
        }
        return true;
    }

    private static boolean party(Message m, String who) {
        return who.equalsIgnoreCase(m.from) || who.equalsIgnoreCase(m.to);
    }

    private static Comparator<Entry> order(String sort) {
        final boolean desc = sort.startsWith("-");
        final boolean byId = sort.replace("-", "").equals("id");
        return new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                int c = byId ? 0 : a.m.created.compareTo(b.m.created);
                if (c == 0) c = Integer.compare(a.m.id, b.m.id);
                return desc ? -c : c;
            }
        };
    }

    private static Map<String, Object> boxRow(Entry e) {
        Message m = e.m;
        return Json.map("ids", String.valueOf(e.ids), "id", String.valueOf(m.id), "attachment", String.valueOf(m.files.size()),
                "content", m.content, "created", m.created, "from", m.from, "read", e.read,
                "rootId", String.valueOf(m.rootId), "subject", m.subject, "to", m.to, "type", String.valueOf(m.type));
    }

    private static Map<String, Object> threadRow(Message m) {
        Attachment a = m.files.isEmpty() ? null : m.files.get(0);
        return Json.map("id", String.valueOf(m.id), "rootId", String.valueOf(m.rootId), "type", String.valueOf(m.type),
                "from", m.from, "to", m.to, "subject", m.subject, "content", m.content, "created", m.created,
                "attachment", String.valueOf(m.files.size()),
                "id_attachment", a == null ? "" : String.valueOf(a.id), "name_attachment", a == null ? "" : a.name);
    }

    // ------------------------------------------------------------------ POST im/message

    /** BBMailSender ACT_SEND (JSON): a new message, in the sender's sent tab and the receiver's inbox. */
    private Object send(Req r) {
        Accounts.Account from = r.accounts().find(r.first("from", "author"));
        if (from == null) return Req.api("14", "ID Agen " + r.first("from", "author") + " tidak terdaftar");
        String to = r.str("to").trim();
        if (to.isEmpty() || to.equalsIgnoreCase(CS)) {
            to = CS;
        } else {
            Accounts.Account dest = r.accounts().find(to);
            if (dest == null) return Req.api("14", "ID tujuan " + to + " tidak terdaftar");
            to = dest.id;
        }
        if (r.str("subject").trim().isEmpty() || r.str("content").trim().isEmpty()) {
            return Req.api("05", "Judul dan isi pesan wajib diisi");
        }
        Message m = message(from.id, to, (int) r.num("type", TO_MEMBER), r.str("subject"), r.str("content"), Accounts.now());
        m.rootId = (int) r.num("rootId", 0);
        Object files = r.params.get("listfile");
        if (files instanceof List) {
            for (Object f : (List<?>) files) {
                if (!(f instanceof Map)) continue;
                Map<?, ?> file = (Map<?, ?>) f;
                try {
                    String b64 = URLDecoder.decode(Req.text(file.get("rawfile")), "UTF-8");
                    attach(m, Req.text(file.get("namefile")), Req.text(file.get("typefile")), Base64.getMimeDecoder().decode(b64));
                } catch (Exception e) {
                    return Req.api("05", "Lampiran " + Req.text(file.get("namefile")) + " tidak dapat dibaca");
                }
            }
        }
        return Req.api("00", Json.map("id", String.valueOf(m.id), "created", m.created));
    }

    /** BBMailSender state calls: {id = "ids[,ids…]", state read | deleted (to the trash) | trash (out of the trash)}. */
    private Object state(Req r) {
        Accounts.Account a = r.apiAccount("author");
        String state = r.str("state"), now = Accounts.now();
        int n = 0;
        for (String id : r.str("id").split(",")) {
            for (Entry e : entries) {
                if (!String.valueOf(e.ids).equals(id.trim()) || !e.owner.equals(a.id) || e.purged) continue;
                if (state.equals("read")) {
                    if (e.read.isEmpty()) e.read = now;
                } else if (state.equals("deleted")) {
                    e.deleted = now;
                } else if (state.equals("trash")) {
                    e.purged = true;
                } else {
                    return Req.api("05", "Status pesan " + state + " tidak dikenal");
                }
                n++;
            }
        }
        sync(a.id);
        return Req.api("00", n + " pesan diperbarui");
    }

    // ------------------------------------------------------------------ GET im/attachment

    private Object attachment(Req r) {
        String author = r.str("author");
        Message m = null;
        for (Message x : messages) if (String.valueOf(x.id).equals(r.str("id_message"))) m = x;
        if (m == null || !party(m, author)) return Req.api("14", "Pesan " + r.str("id_message") + " tidak ditemukan");
        List<Object> data = new ArrayList<>();
        for (Attachment a : m.files) {
            if ("true".equals(r.str("all")) || String.valueOf(a.id).equals(r.str("id"))) {
                data.add(Json.map("id", String.valueOf(a.id), "nama_file", a.name, "tipe_file", a.type,
                        "raw_file", Base64.getEncoder().encodeToString(a.bytes)));
            }
        }
        if (data.isEmpty()) return Req.api("14", "Lampiran tidak ditemukan");
        return Req.apiList(data);
    }

    // ------------------------------------------------------------------ live chat page

    private Object liveChat() {
        return StandInServer.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Live Chat</title></head><body>"
                + "<h3>Live Chat</h3><div id=\"chat\"><p><b>CS:</b> Selamat datang! Ada yang bisa kami bantu?</p></div>"
                + "<form onsubmit=\"var t=document.getElementById('text');var p=document.createElement('p');"
                + "p.textContent=t.value;document.getElementById('chat').appendChild(p);t.value='';return false;\">"
                + "<input id=\"text\" placeholder=\"Tulis pesan\"/><button>Kirim</button></form>"
                + "<a id=\"info_disconnect_text\" href=\"#\" onclick=\"document.getElementById('chat').innerHTML="
                + "'<p>Percakapan telah berakhir.</p>';return false;\">Akhiri percakapan</a></body></html>");
    }

    // ------------------------------------------------------------------ store

    private Message message(String from, String to, int type, String subject, String content, String created) {
        Message m = new Message();
        m.id = nextId++;
        m.from = from;
        m.to = to;
        m.type = type;
        m.subject = subject;
        m.content = content;
        m.created = created;
        messages.add(m);
        entry(m, from);
        entry(m, to);
        sync(from);
        sync(to);
        return m;
    }

    private void entry(Message m, String owner) {
        Entry e = new Entry();
        e.ids = nextIds++;
        e.m = m;
        e.owner = owner;
        if (owner.equals(m.from)) e.read = m.created;
        entries.add(e);
    }

    private void attach(Message m, String name, String type, byte[] bytes) {
        Attachment a = new Attachment();
        a.id = nextFile++;
        a.name = name.isEmpty() ? "lampiran" : name;
        a.type = type.isEmpty() ? "application/octet-stream" : type;
        a.bytes = bytes;
        m.files.add(a);
    }

    /** Keeps the account's unread counts (login "inbox", newquicknews) equal to its unread inbox. */
    private void sync(String owner) {
        Accounts.Account a = server.accounts.find(owner);
        if (a == null || owner.equalsIgnoreCase(CS)) return;
        int messagesUnread = 0, notificationsUnread = 0;
        for (Entry e : entries) {
            if (!e.owner.equals(a.id) || e.purged || !e.deleted.isEmpty() || !a.id.equals(e.m.to) || !e.read.isEmpty()) continue;
            if (e.m.type == NOTIFICATION) notificationsUnread++;
            else messagesUnread++;
        }
        a.unreadMessages = messagesUnread;
        a.unreadNotifications = notificationsUnread;
    }

    private static String at(int daysAgo, int hour, int minute) {
        Date now = new Date();
        Date d = new Date(now.getTime() - daysAgo * 86400000L);
        String s = Accounts.format(d, "yyyy-MM-dd") + String.format(" %02d:%02d:00", hour, minute);
        // Today's messages are never later than now.
        return daysAgo == 0 && s.compareTo(Accounts.now()) > 0 ? Accounts.format(new Date(now.getTime() - 60000L), "yyyy-MM-dd HH:mm:ss") : s;
    }

    private void readBy(Message m, String owner) {
        for (Entry e : entries) if (e.m == m && e.owner.equals(owner)) e.read = m.created;
        sync(owner);
    }

    /**
     * BB0001's mailbox: a thread with BB0002 (root with an attachment, BB0001's answer, BB0002's
     * unread reply of yesterday), a new message of today, a complaint answered by CS, and 23
     * notifications (one a day, the newest unread): 2 unread messages and 1 unread notification,
     * as the account's counts say.
     */
    private void seed() {
        Message root = message("BB0002", "BB0001", TO_MEMBER, "Stok voucher pulsa",
                "Halo, apakah stok voucher pulsa 50 ribu masih ada? Daftar harga saya lampirkan.", at(3, 10, 0));
        attach(root, "daftar_harga.txt", "text/plain", "Daftar harga voucher\nS50 Rp 50.500\n".getBytes());
        readBy(root, "BB0001");
        Message answer = message("BB0001", "BB0002", TO_MEMBER, root.subject, "Masih ada, silakan dipesan.", at(2, 14, 20));
        answer.rootId = root.id;
        readBy(answer, "BB0002");
        Message reply = message("BB0002", "BB0001", TO_MEMBER, root.subject, "Baik, saya pesan 10 buah.", at(1, 9, 15));
        reply.rootId = root.id;
        message("BB0002", "BB0001", TO_MEMBER, "Transfer sudah masuk", "Transfer untuk pesanan kemarin sudah saya kirim.", at(0, 0, 5));

        Message complaint = message("BB0001", CS, COMPLAINT, "Saldo belum masuk", "Deposit saya belum masuk ke saldo", at(5, 11, 0));
        Message cs = message(CS, "BB0001", COMPLAINT, complaint.subject, "Deposit Anda sudah kami proses. Terima kasih.", at(4, 8, 0));
        cs.rootId = complaint.id;
        readBy(cs, "BB0001");

        for (int i = 22; i >= 0; i--) {
            Message n = message(CS, "BB0001", NOTIFICATION, "Info layanan #" + (23 - i),
                    "Pemberitahuan layanan nomor " + (23 - i) + " untuk agen.", at(i, 0, 1));
            if (i > 0) readBy(n, "BB0001");
        }
    }
}
