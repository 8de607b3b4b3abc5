// StubServer: a STAND-IN for the app's own back-end servers, for local development and tests only.
// It is not the real service. One small in-memory HTTPS server on 127.0.0.1 replaces the account/auth
// API, the wallet payment back end, the device-token subscription API, the server catalogue and
// the Shield API, and routes requests by Host header and path. State is kept in memory while it
// runs and is lost when it stops. No mail is sent: e-mail codes are printed to stdout
// ("EMAIL_CODE <email> <code>"). The Telegram bot, Google Play's purchase records, the bank payment
// page and wallet balances are stood in for by the /__stub/... admin routes.
//
//   java stubs/server/StubServer.java --keystore target/stub-certs/server.jks --storepass stubpass
//   java stubs/server/StubServer.java --help
//
// JDK 17, no dependencies beyond the JDK.
import com.sun.net.httpserver.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import javax.net.ssl.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.*;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String USAGE = """
        StubServer: stand-in for the app's back ends (HTTPS on 127.0.0.1 only; state in memory).
        Options (also as system properties -Dstub.<name>=value):
          --port-main N (443)      api.service.example, api.vpn-service.example, api.payments.example,
                                   vpn-service.example, vpn-backend.example
          --port-catalog N (7443)  catalog.example          --port-shield N (18443)  api.backend.example
          --keystore FILE --storepass PW (stubpass)   server key (JKS/PKCS12); without it keytool makes one
          --vpn-host H (vpn.service.example) --vpn-port N (443) --vpn-sni H (www.example.com): vless:// keys
          --server-host H (127.0.0.1)  host of the built-in catalogue servers
          --catalog FILE           servers.json to serve instead of the built-in list (re-read per request)
          --blocklist FILE         Shield blocklist, one domain or base58 address a line (reloaded on change)
          --promo CODE:DAYS[:MAX_USES[:VALID_UNTIL]]  repeatable; -Dstub.promo=A:30,B:7 also works
          --sol-usd X (150)        --signature-secret S   X-Signature (hex HMAC-SHA256) on /api/payment/*
          --google-client-id ID    require this "aud" in Google id_tokens
          --attestation-root FILE  trusted root for /api/trial/request (repeatable; default: any root)
          --code-ttl SEC (600)  --telegram-ttl SEC (600)  --trial-minutes N (60)  --no-trial (trial -> 503)
        """;
    static final Set<String> OPTS = Set.of("port-main", "port-catalog", "port-shield", "keystore", "storepass",
        "vpn-host", "vpn-port", "vpn-sni", "server-host", "catalog", "blocklist", "promo", "sol-usd",
        "signature-secret", "google-client-id", "attestation-root", "code-ttl",
        "telegram-ttl", "trial-minutes", "no-trial", "help");
    static final Set<String> FLAGS = Set.of("no-trial", "help");
    static final String SAN = "dns:api.service.example,dns:api.vpn-service.example,dns:api.payments.example,"
        + "dns:vpn-service.example,dns:vpn-backend.example,dns:catalog.example,dns:api.backend.example,"
        + "dns:localhost,ip:127.0.0.1";
    static final long DAY = 86_400_000L;
    static final int MAX_CODE_ATTEMPTS = 5;
    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, List<String>> ARGS = new HashMap<>();
    static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    static String vpnHost, vpnSni, serverHost, signatureSecret, googleClientId, catalogFile,
        blocklistFile, realityPbk, realitySid, catalogVersion;
    static int vpnPort;
    static long codeTtlMs, tgTtlMs, trialMs;
    static double solUsd;
    static boolean trialEnabled;
    static byte[] treasury;
    static final List<X509Certificate> attestationRoots = new ArrayList<>();

    // ───────────────────────────── state ─────────────────────────────
    record Ident(String kind, String key, String display, boolean verified) {}
    static final class Account { String id, uuid, tier = "free"; long exp; boolean trialUsed; final List<Ident> ids = new ArrayList<>(); }
    static final class Pending { String email, code; byte[] salt, hash; long codeExp; int attempts; }
    record Challenge(String wallet, long exp) {}
    static final class Tg { String nonce, link, fp, claim, state = "pending"; boolean trial; long exp; Map<String, Object> result; }
    static final class Device { String id, uuid, source = "", sourceId = ""; long exp; boolean trial, promoTrialUsed; }
    static final class Payment { String id, kind, owner, provider, planId, tier, status = "pending"; int months, usd; long created, exp; }
    static final class Promo { String code; int days, maxUses, uses; long validUntil; final Set<String> by = new HashSet<>(); }
    static final class Purchase { String token, product, order, usedBy; long exp; }
    static final class Wallet { String addr, uuid = UUID.randomUUID().toString(), tier = "free"; double usdc, sol; long exp, used, down, up, reset; }
    static final class Quote { String id, wallet, currency, tier, txid; int months, usd; long lamports, exp; byte[] message; boolean granted; }
    record Plan(String id, String tier, int months, int usd) {}
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> identIndex = new HashMap<>();      // kind:key -> account id
    static final Map<String, String> sessions = new HashMap<>();        // bearer -> account id
    static final Map<String, byte[][]> passwords = new HashMap<>();     // email -> {salt, hash}
    static final Map<String, Pending> pending = new HashMap<>();
    static final Map<String, Map<String, Object>> mailbox = new HashMap<>();
    static final Map<String, Challenge> challenges = new HashMap<>();
    static final Map<String, Tg> tg = new HashMap<>();
    static final Set<String> tgTrialFps = new HashSet<>();
    static final Map<String, Device> devices = new HashMap<>();
    static final Map<String, String> deviceTokens = new HashMap<>();    // bearer -> device id
    static final Map<String, Payment> payments = new HashMap<>();
    static final Map<String, Promo> promos = new LinkedHashMap<>();
    static final Map<String, Purchase> purchases = new HashMap<>();
    static final Map<String, Long> trialChallenges = new HashMap<>();
    static final Map<String, String> trialDevices = new HashMap<>();     // attestation identity -> trial uuid
    static final Map<String, Wallet> wallets = new HashMap<>();
    static final Map<String, Quote> quotes = new HashMap<>(), quotesByHash = new HashMap<>(), txs = new HashMap<>();
    static final AtomicLong domainChecks = new AtomicLong(), domainBlocks = new AtomicLong(), recipientChecks = new AtomicLong(), txChecks = new AtomicLong();
    static List<String> blockDomains = List.of();
    static Set<String> blockAddrs = Set.of();
    static String blocklistText = "", blocklistVersion = "";
    static long blocklistMtime = -1;

    // ───────────────────────────── startup ─────────────────────────────
    public static void main(String[] a) throws Exception {
        parseArgs(a);
        if (ARGS.containsKey("help")) { System.out.print(USAGE); return; }
        vpnHost = opt("vpn-host", "vpn.service.example");
        vpnPort = Integer.parseInt(opt("vpn-port", "443"));
        vpnSni = opt("vpn-sni", "www.example.com");
        serverHost = opt("server-host", "127.0.0.1");
        catalogFile = opt("catalog", null);
        blocklistFile = opt("blocklist", null);
        signatureSecret = opt("signature-secret", null);
        googleClientId = opt("google-client-id", null);
        solUsd = Double.parseDouble(opt("sol-usd", "150"));
        codeTtlMs = Long.parseLong(opt("code-ttl", "600")) * 1000;
        tgTtlMs = Long.parseLong(opt("telegram-ttl", "600")) * 1000;
        trialMs = Long.parseLong(opt("trial-minutes", "60")) * 60_000;
        trialEnabled = !"true".equals(opt("no-trial", "false"));
        List<String> promoArgs = new ArrayList<>(ARGS.getOrDefault("promo", List.of()));
        String pp = System.getProperty("stub.promo");
        if (pp != null) for (String s : pp.split(",")) if (!s.isBlank()) promoArgs.add(s.trim());
        for (String s : promoArgs) try { addPromo(s); } catch (Http h) { die("bad --promo " + s + " (CODE:DAYS[:MAX_USES[:VALID_UNTIL]])"); }
        for (String f : ARGS.getOrDefault("attestation-root", List.of()))
            for (var c : CertificateFactory.getInstance("X.509").generateCertificates(Files.newInputStream(Path.of(f))))
                attestationRoots.add((X509Certificate) c);
        catalogVersion = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss").withZone(ZoneOffset.UTC).format(Instant.now());
        loadBlocklist();
        var x = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        realityPbk = Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(x, x.length - 32, x.length));
        realitySid = hex(random(4));
        var e = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        treasury = Arrays.copyOfRange(e, e.length - 32, e.length);

        SSLContext ssl = sslContext();
        Map<Integer, List<String>> ports = new LinkedHashMap<>();
        ports.computeIfAbsent(Integer.parseInt(opt("port-main", "443")), k -> new ArrayList<>()).add("main");
        ports.computeIfAbsent(Integer.parseInt(opt("port-catalog", "7443")), k -> new ArrayList<>()).add("catalog");
        ports.computeIfAbsent(Integer.parseInt(opt("port-shield", "18443")), k -> new ArrayList<>()).add("shield");
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        for (var en : ports.entrySet()) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, en.getKey()), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            log("LISTEN https://127.0.0.1:" + en.getKey() + " " + en.getValue());
        }
        log("CONFIG vpn_host=" + vpnHost + " promos=" + promos.keySet() + " blocklist_entries="
            + (blockDomains.size() + blockAddrs.size()) + " treasury=" + b58(treasury));
        log("READY");
    }

    static void parseArgs(String[] a) {
        for (int i = 0; i < a.length; i++) {
            String k = a[i], v;
            if (!k.startsWith("--")) die("unexpected argument: " + k);
            k = k.substring(2);
            int eq = k.indexOf('=');
            if (eq >= 0) { v = k.substring(eq + 1); k = k.substring(0, eq); }
            else if (FLAGS.contains(k)) v = "true";
            else if (i + 1 < a.length) v = a[++i];
            else { die("missing value for --" + k); return; }
            if (!OPTS.contains(k)) die("unknown option --" + k + "\n" + USAGE);
            ARGS.computeIfAbsent(k, z -> new ArrayList<>()).add(v);
        }
    }

    static String opt(String k, String def) {
        List<String> l = ARGS.get(k);
        if (l != null) return l.get(l.size() - 1);
        String p = System.getProperty("stub." + k);
        return p != null ? p : def;
    }

    static void die(String msg) { System.err.println("StubServer: " + msg); System.exit(2); }
    static void log(String s) { System.out.println(Instant.now() + " " + s); System.out.flush(); }

    /** CODE:DAYS[:MAX_USES[:VALID_UNTIL]]; throws Http 400 on a bad spec. */
    static void addPromo(String spec) {
        String[] p = spec.split(":", 4);
        Promo pr = new Promo();
        try {
            if (p.length < 2 || !p[0].matches("[A-Za-z0-9_-]{2,64}")) throw new IllegalArgumentException();
            pr.code = p[0].toUpperCase(Locale.ROOT);
            pr.days = Integer.parseInt(p[1]);
            pr.maxUses = p.length > 2 && !p[2].isEmpty() ? Integer.parseInt(p[2]) : 0;
            if (p.length > 3) pr.validUntil = Instant.parse(p[3].length() == 10 ? p[3] + "T23:59:59Z" : p[3]).toEpochMilli();
            if (pr.days < 1 || pr.maxUses < 0) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            throw fail(400, m("error", "invalid_promo", "message", "expected CODE:DAYS[:MAX_USES[:VALID_UNTIL]], got " + spec));
        }
        promos.put(pr.code, pr);
    }

    static SSLContext sslContext() throws Exception {
        String pw = opt("storepass", "stubpass"), ks = opt("keystore", null);
        if (ks == null) {
            Path dir = Files.createTempDirectory("stub-cert");
            ks = dir.resolve("server.jks").toString();
            Process pr = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-storetype", "JKS", "-keystore", ks, "-storepass", pw, "-keypass", pw,
                "-dname", "CN=stub-server, O=Stand-in", "-ext", "SAN=" + SAN).inheritIO().start();
            if (pr.waitFor() != 0) die("keytool failed");
            log("KEYSTORE generated " + ks + " (self-signed; use curl -k or make-cert.sh for a trust store)");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(ks), pw.toCharArray()), pw.toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // ───────────────────────────── HTTP plumbing ─────────────────────────────
    record Resp(int status, byte[] body, String type, Map<String, String> headers) {}

    static final class Http extends RuntimeException {
        final Resp resp;
        Http(Resp r) { super(null, null, false, false); resp = r; }
    }

    static Http fail(int st, String code) { return new Http(json(st, m("error", code))); }
    static Http fail(int st, Map<String, Object> body) { return new Http(json(st, body)); }
    static Resp json(int st, Object o) { return new Resp(st, toJson(o).getBytes(UTF_8), "application/json; charset=utf-8", new LinkedHashMap<>()); }
    static Resp ok(Object o) { return json(200, o); }
    static Resp text(int st, String s, String type) { return new Resp(st, s.getBytes(UTF_8), type, new LinkedHashMap<>()); }

    static final class Req {
        final HttpExchange ex;
        final String method, host, hostHeader, path;
        final Map<String, String> q = new HashMap<>();
        Map<String, Object> body = new LinkedHashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            hostHeader = Optional.ofNullable(ex.getRequestHeaders().getFirst("Host")).orElse("").toLowerCase(Locale.ROOT);
            int c = hostHeader.lastIndexOf(':');
            host = c > 0 && !hostHeader.endsWith("]") ? hostHeader.substring(0, c) : hostHeader;
            path = ex.getRequestURI().getPath();
            form(ex.getRequestURI().getRawQuery(), q);
            String raw = new String(ex.getRequestBody().readNBytes(1 << 20), UTF_8);
            if (raw.isBlank()) return;
            String ct = Optional.ofNullable(header("Content-Type")).orElse("");
            if (ct.contains("application/x-www-form-urlencoded") && !raw.strip().startsWith("{")) { Map<String, String> f = new HashMap<>(); form(raw, f); body.putAll(f); return; }
            Object o;
            try { o = parseJson(raw); } catch (RuntimeException e) { throw fail(400, "invalid_json"); }
            if (!(o instanceof Map)) throw fail(400, "json_object_expected");
            @SuppressWarnings("unchecked") Map<String, Object> mo = (Map<String, Object>) o;
            body = mo;
        }

        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
        String s(String k) { Object v = body.get(k); return v == null ? null : String.valueOf(v); }
        String req(String k) { String v = s(k); if (v == null || v.isBlank()) throw fail(400, k + "_required"); return v.trim(); }
        String bearer() {
            String a = header("Authorization");
            return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
        }
    }

    static void form(String raw, Map<String, String> out) {
        if (raw == null || raw.isEmpty()) return;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8);
            out.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        IN_FLIGHT.incrementAndGet();
        Resp r;
        String host = "?";
        try {
            Req q = new Req(ex);
            host = q.hostHeader;
            synchronized (LOCK) { r = route(q); }
        } catch (Http h) { r = h.resp; }
        catch (Exception e) { e.printStackTrace(); r = json(500, m("error", "internal_error", "message", String.valueOf(e))); }
        finally { IN_FLIGHT.decrementAndGet(); }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type());
            r.headers().forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(r.body()); }
        } finally { ex.close(); }
        log("HTTP " + ex.getRequestMethod() + " " + host + ex.getRequestURI().getPath() + " -> " + r.status());
    }

    static Resp route(Req r) throws Exception {
        if (r.path.startsWith("/__stub/")) return admin(r);
        switch (r.host) {
            case "api.service.example": case "api.vpn-service.example": return auth(r);
            case "api.payments.example": return walletPay(r);
            case "vpn-service.example": return deviceApi(r);
            case "vpn-backend.example": if (r.method.equals("POST") && r.path.equals("/api/promo/trial")) return promoTrial(r); break;
            case "catalog.example": if (r.method.equals("GET") && r.path.equals("/api/servers.json")) return catalog(); break;
            case "api.backend.example": return shield(r);
            default: throw fail(404, "unknown_host");
        }
        throw fail(404, "not_found");
    }

    // ───────────────────────────── account / auth API ─────────────────────────────
    static Resp auth(Req r) throws Exception {
        if (r.method.equals("POST") && r.path.matches("/v1/payment/[a-z0-9_-]{1,32}/create")) return externalPayment(r, r.path.split("/")[3]);
        switch (r.method + " " + r.path) {
            case "POST /v1/auth/email/register": return emailRegister(r);
            case "POST /v1/auth/email/resend": return emailResend(r);
            case "POST /v1/auth/email/verify": return emailVerify(r);
            case "POST /v1/auth/email/login": return emailLogin(r);
            case "POST /v1/auth/google": { String[] g = googleIdentity(r.s("id_token")); return ok(authResult(findOrCreate("google", g[0], g[1]))); }
            case "GET /v1/auth/challenge": return walletChallenge(r);
            case "POST /v1/auth/wallet/login": return walletLogin(r, r.s("wallet"));
            case "POST /v1/auth/siws": return walletLogin(r, r.s("wallet_pubkey"));
            case "POST /v1/auth/telegram/start": return tgStart(r);
            case "POST /v1/auth/telegram/poll": return tgPoll(r);
            case "GET /v1/account": return ok(accountInfo(authed(r)));
            case "POST /v1/auth/link": return link(r);
            case "POST /v1/auth/unlink": return unlink(r);
            case "GET /api/keys/check": return keyStatus(r.q.get("uuid"));
            default: throw fail(404, "not_found");
        }
    }

    /** The subscription behind a key: that of the account whose vless:// key has this user id. */
    static Resp keyStatus(String uuid) {
        for (Account a : accounts.values()) if (a.uuid.equals(uuid)) {
            long left = Math.max(0, a.exp - now());
            return ok(m("active", left > 0, "remaining_ms", left, "is_trial", left > 0 && a.tier.equals("trial")));
        }
        throw fail(404, "unknown_key");
    }

    static final Pattern EMAIL = Pattern.compile("^[^@\\s]{1,64}@[^@\\s.]+(\\.[^@\\s.]+)*\\.[a-z]{2,}$");
    static String normEmail(String e) { return e == null ? null : e.trim().toLowerCase(Locale.ROOT); }

    static Resp emailRegister(Req r) throws Exception {
        String email = normEmail(r.s("email")), pw = r.s("password");
        if (email == null || email.length() > 254 || !EMAIL.matcher(email).matches()) throw fail(400, "invalid_email");
        if (pw == null || pw.length() < 8) throw fail(400, "weak_password");
        if (identIndex.containsKey("email:" + email)) throw fail(409, "email_taken");
        Pending pd = new Pending();
        pd.email = email; pd.salt = random(16); pd.hash = pbkdf2(pw, pd.salt);
        pending.put(email, pd);
        sendCode(pd);
        return ok(m("status", "code_sent", "email", email, "expires_in", codeTtlMs / 1000));
    }

    static void sendCode(Pending pd) {
        pd.code = String.format("%06d", RND.nextInt(1_000_000));
        pd.codeExp = now() + codeTtlMs; pd.attempts = 0;
        mailbox.put(pd.email, m("email", pd.email, "code", pd.code, "sent_at", Instant.now().toString()));
        log("EMAIL_CODE " + pd.email + " " + pd.code);
    }

    static Resp emailResend(Req r) {
        String email = normEmail(r.req("email"));
        Pending pd = pending.get(email);
        if (pd == null) throw identIndex.containsKey("email:" + email) ? fail(409, "already_verified") : fail(404, "no_pending_registration");
        sendCode(pd);
        return ok(m("status", "code_sent", "email", email, "expires_in", codeTtlMs / 1000));
    }

    static Resp emailVerify(Req r) {
        String email = normEmail(r.req("email")), code = r.req("code");
        Pending pd = pending.get(email);
        if (pd == null) throw identIndex.containsKey("email:" + email) ? fail(409, "already_verified") : fail(404, "no_pending_registration");
        if (pd.attempts >= MAX_CODE_ATTEMPTS) throw fail(429, "too_many_attempts");
        if (now() > pd.codeExp) throw fail(410, "code_expired");
        if (!MessageDigest.isEqual(code.getBytes(UTF_8), pd.code.getBytes(UTF_8))) { pd.attempts++; throw fail(400, "wrong_code"); }
        pending.remove(email);
        if (identIndex.containsKey("email:" + email)) throw fail(409, "email_taken");
        Account a = newAccount();
        attach(a, "email", email, email);
        passwords.put(email, new byte[][]{pd.salt, pd.hash});
        return ok(authResult(a));
    }

    static Resp emailLogin(Req r) throws Exception {
        String email = normEmail(r.req("email")), pw = Optional.ofNullable(r.s("password")).orElse("");
        byte[][] rec = passwords.get(email);
        if (rec == null || !MessageDigest.isEqual(pbkdf2(pw, rec[0]), rec[1])) {
            Pending pd = pending.get(email);
            if (rec == null && pd != null && MessageDigest.isEqual(pbkdf2(pw, pd.salt), pd.hash)) throw fail(403, "email_not_verified");
            throw fail(401, "invalid_login");
        }
        return ok(authResult(accounts.get(identIndex.get("email:" + email))));
    }

    static String[] googleIdentity(String idToken) {
        if (idToken == null || idToken.isBlank()) throw fail(400, "id_token_required");
        String[] parts = idToken.trim().split("\\.", -1);
        if (parts.length != 3 || parts[1].isEmpty()) throw fail(401, "invalid_id_token");
        Map<?, ?> c;
        try { c = (Map<?, ?>) parseJson(new String(Base64.getUrlDecoder().decode(parts[1].replace('+', '-').replace('/', '_')), UTF_8)); }
        catch (RuntimeException e) { throw fail(401, "invalid_id_token"); }
        String sub = String.valueOf(c.get("sub"));
        if (c.get("sub") == null || sub.isBlank()) throw fail(401, "invalid_id_token");
        if (c.get("exp") instanceof Number n && n.longValue() * 1000 < now()) throw fail(401, "id_token_expired");
        if (googleClientId != null && !googleClientId.equals(String.valueOf(c.get("aud")))) throw fail(401, "wrong_audience");
        Object email = c.get("email");
        return new String[]{sub, email != null && !Boolean.FALSE.equals(c.get("email_verified")) ? String.valueOf(email) : sub};
    }

    static Resp walletChallenge(Req r) {
        String w = Optional.ofNullable(r.q.get("wallet")).orElse("").trim();
        walletKey(w);
        String ch = "Sign in to the VPN service\nWallet: " + w + "\nNonce: " + hex(random(16)) + "\nIssued At: " + Instant.now();
        challenges.values().removeIf(c -> now() > c.exp());
        challenges.put(ch, new Challenge(w, now() + 300_000));
        return ok(m("challenge", ch, "expires_in", 300));
    }

    static void verifyWalletProof(String wallet, String sigB64, String challenge) {
        byte[] pub = walletKey(wallet);
        Challenge c = challenge == null ? null : challenges.remove(challenge);
        if (c == null || !c.wallet().equals(wallet)) throw fail(401, "invalid_challenge");
        if (now() > c.exp()) throw fail(401, "challenge_expired");
        byte[] sig;
        try { sig = Base64.getDecoder().decode(Optional.ofNullable(sigB64).orElse("").trim()); }
        catch (IllegalArgumentException e) { throw fail(401, "invalid_signature"); }
        if (!edVerify(pub, challenge.getBytes(UTF_8), sig)) throw fail(401, "invalid_signature");
    }

    static Resp walletLogin(Req r, String wallet) {
        wallet = wallet == null ? null : wallet.trim();
        verifyWalletProof(wallet, r.s("signature"), r.s("challenge"));
        return ok(authResult(findOrCreate("wallet", wallet, wallet)));
    }

    static Resp tgStart(Req r) {
        Tg t = new Tg();
        t.nonce = hex(random(16));
        t.exp = now() + tgTtlMs;
        t.claim = r.s("claim_token");
        t.trial = Boolean.TRUE.equals(r.body.get("trial"));
        t.fp = r.s("device_fp") != null ? r.s("device_fp") : r.header("X-Device-Fp");
        if (Boolean.TRUE.equals(r.body.get("link"))) t.link = authed(r).id;
        tg.put(t.nonce, t);
        log("TELEGRAM_NONCE " + t.nonce + (t.link != null ? " link=" + t.link : "") + (t.trial ? " trial" : ""));
        return ok(m("nonce", t.nonce, "deep_link", "https://" + r.hostHeader + "/__stub/telegram/" + t.nonce, "expires_in", tgTtlMs / 1000));
    }

    static Tg tgSession(String nonce) {
        Tg t = tg.get(nonce);
        if (t == null) throw fail(404, "unknown_nonce");
        if (t.state.equals("pending") && now() > t.exp) t.state = "expired";
        return t;
    }

    static Resp tgPoll(Req r) {
        Tg t = tgSession(r.req("nonce"));
        switch (t.state) {
            case "expired": return json(410, m("status", "expired", "error", "nonce_expired"));
            case "pending": {
                Map<String, Object> o = m("status", "pending");
                if (t.claim != null) o.put("claim_token", t.claim);
                return json(202, o);
            }
            default: return ok(t.result);
        }
    }

    static Resp tgConfirm(Req r) {
        Tg t = tgSession(r.req("nonce"));
        String tid = r.req("telegram_id"), user = r.s("username");
        if (!tid.matches("\\d{1,20}")) throw fail(400, "invalid_telegram_id");
        if (!t.state.equals("pending")) throw fail(409, "nonce_" + t.state);
        String disp = user != null && !user.isBlank() ? "@" + user.replace("@", "").trim() : tid;
        Account a;
        if (t.link != null) { a = accounts.get(t.link); attach(a, "telegram", tid, disp); }
        else a = findOrCreate("telegram", tid, disp);
        if (t.trial && a.exp <= now() && !a.trialUsed && (t.fp == null || tgTrialFps.add(t.fp))) {
            a.trialUsed = true; a.tier = "trial"; a.exp = now() + trialMs;
        }
        t.state = "confirmed";
        (t.result = authResult(a)).put("status", "ok");
        if (t.claim != null) t.result.put("claim_token", t.claim);
        log("TELEGRAM_CONFIRMED " + t.nonce + " telegram_id=" + tid + " account=" + a.id);
        return ok(m("ok", true, "nonce", t.nonce, "account_id", a.id));
    }

    static Resp link(Req r) {
        Account a = authed(r);
        switch (r.req("provider")) {
            case "google": { String[] g = googleIdentity(r.s("id_token")); attach(a, "google", g[0], g[1]); break; }
            case "wallet": {
                String w = Optional.ofNullable(r.s("wallet_pubkey")).orElse(Optional.ofNullable(r.s("wallet")).orElse("")).trim();
                verifyWalletProof(w, r.s("signature"), r.s("challenge"));
                attach(a, "wallet", w, w);
                break;
            }
            default: throw fail(400, "unsupported_provider");
        }
        return ok(accountInfo(a));
    }

    static Resp unlink(Req r) {
        Account a = authed(r);
        String prov = r.req("provider");
        Ident found = a.ids.stream().filter(i -> i.kind().equals(prov)).findFirst().orElseThrow(() -> fail(404, "not_linked"));
        if (a.ids.size() <= 1) throw fail(409, "cannot_unlink_last");
        a.ids.remove(found);
        identIndex.remove(prov + ":" + found.key());
        if (prov.equals("email")) passwords.remove(found.key());
        return ok(accountInfo(a));
    }

    static Account authed(Req r) {
        String t = r.bearer(), id = t == null ? null : sessions.get(t);
        if (id == null) throw fail(401, "unauthorized");
        return accounts.get(id);
    }

    static Account newAccount() {
        Account a = new Account();
        a.id = "acc_" + hex(random(8)); a.uuid = UUID.randomUUID().toString();
        accounts.put(a.id, a);
        log("ACCOUNT_CREATED " + a.id);
        return a;
    }

    static void attach(Account a, String kind, String key, String display) {
        String owner = identIndex.get(kind + ":" + key);
        if (owner != null && !owner.equals(a.id)) throw fail(409, "identity_in_use");
        for (Ident i : a.ids) if (i.kind().equals(kind)) { if (i.key().equals(key)) return; throw fail(409, "already_linked"); }
        a.ids.add(new Ident(kind, key, display, true));
        identIndex.put(kind + ":" + key, a.id);
    }

    static Account findOrCreate(String kind, String key, String display) {
        String id = identIndex.get(kind + ":" + key);
        if (id != null) return accounts.get(id);
        Account a = newAccount(); attach(a, kind, key, display);
        return a;
    }

    static String tierOf(Account a) { return a.exp > now() ? a.tier : "free"; }

    static Map<String, Object> authResult(Account a) {
        String t = b64url(random(32)); sessions.put(t, a.id);
        return m("token", t, "account_id", a.id, "tier", tierOf(a), "uuid", a.uuid, "vpn_key", vless(a.uuid, "Account " + a.id.substring(4, 10)));
    }

    static Map<String, Object> accountInfo(Account a) {
        List<Object> ids = new ArrayList<>();
        for (Ident i : a.ids) ids.add(m("kind", i.kind(), "external_id", i.display(), "verified", i.verified()));
        Map<String, Object> o = m("account_id", a.id, "tier", tierOf(a), "active", a.exp > now(), "identities", ids,
            "vpn_key", vless(a.uuid, "Account " + a.id.substring(4, 10)));
        if (a.exp > 0) o.put("expires_at", Instant.ofEpochMilli(a.exp).toString());
        return o;
    }

    static String vless(String uuid, String name) {
        return "vless://" + uuid + "@" + vpnHost + ":" + vpnPort + "?type=tcp&security=reality&pbk=" + realityPbk
            + "&fp=chrome&sni=" + vpnSni + "&sid=" + realitySid + "&spx=%2F&flow=xtls-rprx-vision#"
            + URLEncoder.encode(name, UTF_8).replace("+", "%20");
    }

    // ───────────────────────────── plans and external payments ─────────────────────────────
    static final Map<String, Integer> PERIODS = Map.of("monthly", 1, "1m", 1, "quarterly", 3, "3m", 3,
        "semiannual", 6, "6m", 6, "yearly", 12, "annual", 12, "12m", 12);

    static int price(int months) { return switch (months) { case 1 -> 5; case 3 -> 14; case 6 -> 27; case 12 -> 50; default -> 5 * months; }; }

    static Plan plan(String id) {
        String s = id.toLowerCase(Locale.ROOT);
        int u = s.indexOf('_');
        String tier = u < 0 ? "" : s.substring(0, u);
        Integer months = u < 0 ? null : PERIODS.get(s.substring(u + 1));
        if (!Set.of("basic", "pro", "premium").contains(tier) || months == null) throw fail(400, "unknown_plan");
        return new Plan(id, tier, months, price(months));
    }

    static Payment newPayment(String kind, String owner, String provider, Plan pl) {
        Payment p = new Payment();
        p.id = "pay_" + hex(random(8));
        p.kind = kind; p.owner = owner; p.provider = provider; p.planId = pl.id(); p.tier = pl.tier();
        p.months = pl.months(); p.usd = pl.usd(); p.created = now();
        payments.put(p.id, p);
        log("PAYMENT_CREATED " + p.id + " " + kind + "=" + owner + " plan=" + p.planId + " usd=" + p.usd);
        return p;
    }

    static Resp externalPayment(Req r, String provider) {
        Account a = authed(r);
        Payment p = newPayment("account", a.id, provider, plan(r.req("plan_id")));
        return ok(m("pay_url", "https://" + r.hostHeader + "/__stub/pay/" + p.id, "payment_id", p.id, "amount", p.usd, "currency", "USD", "status", p.status));
    }

    static Resp payComplete(Payment p, boolean complete) {
        if (!p.status.equals("pending")) throw fail(409, m("error", "not_pending", "status", p.status));
        if (!complete) { p.status = "cancelled"; log("PAYMENT_CANCELLED " + p.id); return ok(m("payment_id", p.id, "status", p.status)); }
        long add = p.months * 30L * DAY;
        if (p.kind.equals("account")) {
            Account a = accounts.get(p.owner);
            a.exp = p.exp = Math.max(now(), a.exp) + add; a.tier = p.tier;
        } else {
            Device d = devices.get(p.owner);
            d.exp = p.exp = Math.max(now(), d.exp) + add; d.trial = false; d.source = "payment"; d.sourceId = p.id;
        }
        p.status = "completed";
        log("PAYMENT_COMPLETED " + p.id + " " + p.kind + "=" + p.owner + " expire_at=" + Instant.ofEpochMilli(p.exp));
        return ok(m("payment_id", p.id, "status", p.status, "expire_at", p.exp));
    }

    // ───────────────────────────── device-token subscription API ─────────────────────────────
    static Resp deviceApi(Req r) throws Exception {
        switch (r.method + " " + r.path) {
            case "POST /api/device/register": return ok(m("token", deviceToken(device(r.req("device_id")))));
            case "POST /api/subscription/register-device":
                return ok(m("access_token", deviceToken(device(r.req("device_id"))), "token_type", "Bearer"));
            case "GET /api/device/status": {
                Device d = deviceAuthed(r);
                boolean active = d.exp > now();
                Map<String, Object> o = m("expire_at", d.exp, "active", active, "is_trial", d.trial && active, "source", d.source, "source_id", d.sourceId);
                if (active) o.put("vpn_key", vless(d.uuid, "Device " + d.id));
                return ok(o);
            }
            case "GET /api/subscription": {
                Device d = deviceAuthed(r);
                return ok(m("is_active", d.exp > now(), "source", d.source, "source_id", d.sourceId, "expires_at", d.exp, "is_trial", d.trial));
            }
            case "POST /api/promo/redeem": return devicePromo(r);
            case "POST /api/subscribe/google": return googlePurchase(r, device(r.req("device_id")), "google", true);
            case "POST /api/subscription/google-purchase": return googlePurchase(r, deviceAuthed(r), "google_play", false);
            case "POST /api/payment/create": {
                Device d = deviceAuthed(r);
                Payment p = newPayment("device", d.id, "card", plan(r.req("plan_id")));
                return signed(ok(m("payment_id", p.id, "payment_url", "https://" + r.hostHeader + "/__stub/pay/" + p.id, "amount", p.usd, "currency", "USD")));
            }
            case "GET /api/payment/status": {
                Device d = deviceAuthed(r);
                Payment p = payments.get(Optional.ofNullable(r.q.get("payment_id")).orElse(""));
                if (p == null || !p.kind.equals("device") || !p.owner.equals(d.id)) throw fail(404, "unknown_payment");
                Map<String, Object> o = m("payment_id", p.id, "status", p.status, "expire_at", p.exp);
                if (p.status.equals("completed")) o.put("vpn_key", vless(d.uuid, "Device " + d.id));
                return signed(ok(o));
            }
            case "GET /api/trial/challenge": {
                String ch = b64url(random(32));
                trialChallenges.values().removeIf(e -> now() > e);
                trialChallenges.put(ch, now() + 300_000);
                return ok(m("challenge", ch, "ttl", 300));
            }
            case "POST /api/trial/request": return trialRequest(r);
            default: throw fail(404, "not_found");
        }
    }

    static Device device(String id) {
        if (id.length() > 128) throw fail(400, "invalid_device_id");
        return devices.computeIfAbsent(id, k -> { Device d = new Device(); d.id = k; d.uuid = UUID.randomUUID().toString(); log("DEVICE_CREATED " + k); return d; });
    }

    static String deviceToken(Device d) { String t = b64url(random(32)); deviceTokens.put(t, d.id); return t; }

    static Device deviceAuthed(Req r) {
        String t = r.bearer(), id = t == null ? null : deviceTokens.get(t);
        if (id == null) throw fail(401, m("error", "invalid_token", "message", "Unknown or missing device token"));
        return devices.get(id);
    }

    static Resp signed(Resp r) throws Exception {
        if (signatureSecret == null) return r;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signatureSecret.getBytes(UTF_8), "HmacSHA256"));
        r.headers().put("X-Signature", hex(mac.doFinal(r.body())));
        return r;
    }

    /** null when usable, else one of invalid / expired / redeemed / full. */
    static String promoProblem(Promo p, String who) {
        if (p == null) return "invalid";
        if (p.validUntil > 0 && now() > p.validUntil) return "expired";
        if (p.by.contains(who)) return "redeemed";
        if (p.maxUses > 0 && p.uses >= p.maxUses) return "full";
        return null;
    }

    static Resp devicePromo(Req r) {
        Device d = device(r.req("device_id"));
        String code = r.req("code").trim().toUpperCase(Locale.ROOT);
        Promo p = promos.get(code);
        String prob = promoProblem(p, "device:" + d.id);
        if (prob != null) throw switch (prob) {
            case "invalid" -> fail(404, m("error", "invalid_code", "message", "Promo code not found"));
            case "expired" -> fail(410, m("error", "code_expired", "message", "Promo code has expired"));
            case "redeemed" -> fail(409, m("error", "already_redeemed", "message", "Promo code already used on this device"));
            default -> fail(410, m("error", "code_fully_used", "message", "Promo code has no uses left"));
        };
        p.uses++; p.by.add("device:" + d.id);
        d.exp = Math.max(now(), d.exp) + p.days * DAY;
        d.trial = false; d.source = "promo"; d.sourceId = p.code;
        String key = vless(d.uuid, "Device " + d.id);
        log("PROMO_REDEEMED " + p.code + " device=" + d.id);
        return ok(m("expire_at", d.exp, "source", "promo", "source_id", p.code, "vpn_key", key, "days", p.days,
            "profiles", List.of(m("name", "Promo " + p.code, "url", key))));
    }

    static Resp googlePurchase(Req r, Device d, String source, boolean withMessage) {
        String token = r.req("purchase_token"), product = r.req("product_id");
        Purchase p = purchases.get(token);
        String err = p == null ? "invalid_purchase" : !p.product.equals(product) ? "product_mismatch"
            : p.usedBy != null && !p.usedBy.equals(d.id) ? "purchase_already_used" : now() > p.exp ? "purchase_expired" : null;
        if (err != null) {
            Map<String, Object> e = m("error", err);
            if (withMessage) e.put("message", "Google purchase rejected: " + err);
            throw fail(err.equals("invalid_purchase") ? 402 : 409, e);
        }
        p.usedBy = d.id;
        d.exp = Math.max(d.exp, p.exp);
        d.trial = false; d.source = source; d.sourceId = p.order != null ? p.order : token;
        log("GOOGLE_PURCHASE_ACCEPTED " + token + " device=" + d.id);
        return ok(m("ok", true, "expire_at", d.exp, "source", d.source, "source_id", d.sourceId));
    }

    static Resp promoTrial(Req r) {
        Device d = device(r.req("device_id"));
        // The client reads only 2xx bodies here and looks for "error" in them, so refusals are 200.
        if (d.promoTrialUsed) return ok(m("error", "already_used"));
        d.promoTrialUsed = true;
        d.exp = Math.max(now(), d.exp) + trialMs;
        d.trial = true; d.source = "trial"; d.sourceId = "promo-trial";
        return ok(m("vpn_key", vless(d.uuid, "Trial " + d.id), "expire_at", d.exp));
    }

    static Resp trialRequest(Req r) throws Exception {
        if (!trialEnabled) return json(503, m("reason", "Trial system not yet activated"));
        String ch = r.req("challenge");
        Long exp = trialChallenges.remove(ch);
        if (exp == null || now() > exp) return json(400, m("error", "invalid_challenge", "reason", "Unknown or expired challenge"));
        List<X509Certificate> chain = new ArrayList<>();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Object o : (List<?>) r.body.get("cert_chain"))
                chain.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(String.valueOf(o)))));
            if (chain.isEmpty()) throw new IllegalArgumentException("empty");
            for (int i = 0; i + 1 < chain.size(); i++) chain.get(i).verify(chain.get(i + 1).getPublicKey());
            for (X509Certificate c : chain) c.checkValidity();
        } catch (Exception e) {
            return json(400, m("error", "bad_cert_chain", "reason", "Certificate chain invalid: " + e.getClass().getSimpleName()));
        }
        X509Certificate root = chain.get(chain.size() - 1);
        if (!attestationRoots.isEmpty() && !attestationRoots.contains(root))
            return json(403, m("error", "untrusted_root", "reason", "Attestation root is not trusted"));
        byte[] ext = chain.get(0).getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
        byte[] att;
        try { att = ext == null ? null : attestationChallenge(ext); } catch (RuntimeException e) { att = null; }
        if (att == null) return json(403, m("error", "no_attestation", "reason", "Leaf certificate has no key attestation"));
        if (!Arrays.equals(att, ch.getBytes(StandardCharsets.US_ASCII)))
            return json(403, m("error", "challenge_mismatch", "reason", "Attestation challenge does not match"));
        // One trial per device: the device is identified by the key that certified the attested key.
        String dev = hex(MessageDigest.getInstance("SHA-256").digest(chain.get(chain.size() > 1 ? 1 : 0).getPublicKey().getEncoded()));
        if (trialDevices.containsKey(dev)) return json(403, m("error", "already_used", "reason", "Trial already used on this device"));
        String uuid = UUID.randomUUID().toString();
        trialDevices.put(dev, uuid);
        long until = now() + trialMs;
        log("TRIAL_GRANTED " + uuid + " device=" + dev.substring(0, 16));
        return ok(m("trial_uuid", uuid, "vless_url", vless(uuid, "Trial"), "expires_at", until));
    }

    /** KeyDescription ::= SEQUENCE { attestationVersion, attestationSecurityLevel, keymasterVersion,
     *  keymasterSecurityLevel, attestationChallenge OCTET STRING, ... } wrapped in the extension's OCTET STRING. */
    static byte[] attestationChallenge(byte[] ext) {
        int[] t = tlv(ext, 0);
        if (t[0] != 0x04) throw new IllegalArgumentException("octet");
        int[] seq = tlv(ext, t[1]);
        if (seq[0] != 0x30) throw new IllegalArgumentException("seq");
        int p = seq[1];
        for (int i = 0; i < 4; i++) { int[] e = tlv(ext, p); p = e[1] + e[2]; }
        int[] c = tlv(ext, p);
        if (c[0] != 0x04) throw new IllegalArgumentException("challenge");
        return Arrays.copyOfRange(ext, c[1], c[1] + c[2]);
    }

    static int[] tlv(byte[] b, int p) {
        int tag = b[p++] & 0xff, len = b[p++] & 0xff;
        if (len >= 0x80) { int n = len & 0x7f; len = 0; while (n-- > 0) len = (len << 8) | (b[p++] & 0xff); }
        if (len < 0 || p + len > b.length) throw new IllegalArgumentException("DER length");
        return new int[]{tag, p, len};
    }

    // ───────────────────────────── wallet payment back end ─────────────────────────────
    static final byte[] SYSTEM_PROGRAM = new byte[32];
    static final String MEMO_PROGRAM = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr";
    static final String TOKEN_PROGRAM = "TokenkegQfeYyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    static final Set<String> KNOWN_PROGRAMS = Set.of(b58(SYSTEM_PROGRAM), MEMO_PROGRAM, TOKEN_PROGRAM,
        "ComputeBudget111111111111111111111111111111", "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL");
    static final double SOL_FEE = 0.000005;

    static Resp walletPay(Req r) {
        String base = "/api/v1/payment/";
        if (!r.path.startsWith(base)) throw fail(404, "not_found");
        switch (r.method + " " + r.path.substring(base.length())) {
            case "GET balance": { Wallet w = wallet(r.q.get("wallet")); return ok(m("usdc", w.usdc, "sol", w.sol, "sol_usd", solUsd)); }
            case "GET status": return ok(walletStatus(wallet(r.q.get("wallet"))));
            case "POST prepare": return prepare(r);
            case "POST broadcast": return broadcast(r);
            case "POST verify": {
                Quote q = txs.get(r.req("txid"));
                if (q == null) throw fail(404, "unknown_txid");
                if (!q.id.equals(r.req("quote_id")) || !q.wallet.equals(r.req("wallet").trim())) throw fail(400, "tx_quote_mismatch");
                Wallet w = wallet(q.wallet);
                if (!q.granted) {
                    q.granted = true; w.exp = Math.max(now(), w.exp) + q.months * 30L * DAY; w.tier = q.tier;
                    log("WALLET_PAID " + q.wallet + " quote=" + q.id + " until=" + Instant.ofEpochMilli(w.exp));
                }
                return ok(walletStatus(w));
            }
            case "POST redeem": {
                Wallet w = wallet(r.req("wallet"));
                Promo p = promos.get(r.req("code").trim().toUpperCase(Locale.ROOT));
                String prob = promoProblem(p, "wallet:" + w.addr);
                if (prob != null) throw switch (prob) {
                    case "invalid" -> fail(404, "invalid code");
                    case "expired" -> fail(410, "code expired");
                    case "redeemed" -> fail(409, "already redeemed by this wallet");
                    default -> fail(410, "code fully used");
                };
                p.uses++; p.by.add("wallet:" + w.addr);
                if (w.exp <= now()) w.tier = "basic";
                w.exp = Math.max(now(), w.exp) + p.days * DAY;
                log("PROMO_REDEEMED " + p.code + " wallet=" + w.addr);
                return ok(m("active", true, "tier", w.tier, "expire_at", w.exp));
            }
            case "GET usage": return ok(usage(wallet(r.q.get("wallet")), 0, 0));
            case "POST usage": {
                long dd = lng(r.body.getOrDefault("deltaDown", 0L)), du = lng(r.body.getOrDefault("deltaUp", 0L));
                if (dd < 0 || du < 0) throw fail(400, "invalid_delta");
                return ok(usage(wallet(r.req("wallet")), dd, du));
            }
            default: throw fail(404, "not_found");
        }
    }

    static byte[] walletKey(String w) {
        if (w == null || w.isBlank()) throw fail(400, "wallet_required");
        byte[] k = null;
        try { k = unb58(w.trim()); } catch (IllegalArgumentException ignored) {}
        if (k == null || k.length != 32) throw fail(400, "invalid_wallet");
        return k;
    }

    static Wallet wallet(String addr) {
        walletKey(addr);
        return wallets.computeIfAbsent(addr.trim(), k -> { Wallet w = new Wallet(); w.addr = k; return w; });
    }

    static Map<String, Object> walletStatus(Wallet w) {
        boolean active = w.exp > now();
        Map<String, Object> o = m("active", active, "tier", active ? w.tier : "free", "expire_at", w.exp);
        if (active) o.put("vpn_key", vless(w.uuid, "Wallet " + w.addr.substring(0, 6)));
        return o;
    }

    static Map<String, Object> usage(Wallet w, long dd, long du) {
        if (dd > 0 || du > 0) {
            if (w.reset <= now()) { w.reset = now() + 30 * DAY; w.used = w.down = w.up = 0; }
            w.down += dd; w.up += du; w.used += dd + du;
        }
        return m("usedBytes", w.used, "downBytes", w.down, "upBytes", w.up, "resetEpoch", w.reset);
    }

    static Resp prepare(Req r) {
        String cur = r.req("currency").toUpperCase(Locale.ROOT);
        if (!cur.equals("USDC") && !cur.equals("SOL")) throw fail(400, "unsupported_currency");
        Wallet w = wallet(r.req("wallet"));
        Plan pl = plan(r.req("plan_id"));
        int months = r.body.get("months") != null ? (int) lng(r.body.get("months")) : pl.months();
        if (months < 1 || months > 36) throw fail(400, "invalid_months");
        int usd = price(months);
        Object tu = r.body.get("total_usd");
        if (tu != null && dbl(tu) > 0 && Math.abs(dbl(tu) - usd) > 0.01) throw fail(400, "price_mismatch");
        Quote q = new Quote();
        q.id = "q_" + hex(random(8));
        q.wallet = w.addr; q.currency = cur; q.tier = pl.tier(); q.months = months; q.usd = usd;
        q.lamports = cur.equals("SOL") ? Math.round(usd / solUsd * 1e9) : 0;
        q.exp = now() + 600_000;
        byte[] blockhash = random(32);
        String memo = "stub-quote:" + q.id + " " + cur + " " + (cur.equals("SOL") ? q.lamports + " lamports" : usd + " USDC") + " months=" + months;
        q.message = solMessage(walletKey(w.addr), treasury, blockhash, q.lamports, memo);
        quotes.put(q.id, q);
        quotesByHash.put(b58(blockhash), q);
        byte[] tx = concat(new byte[]{1}, new byte[64], q.message);
        return ok(m("quote_id", q.id, "transaction", Base64.getEncoder().encodeToString(tx), "currency", cur, "total_usd", usd,
            "amount", cur.equals("SOL") ? q.lamports / 1e9 : usd, "recipient", b58(treasury), "expires_at", q.exp));
    }

    /** Legacy Solana message: payer -> treasury System transfer (when lamports > 0) plus a memo naming the quote. */
    static byte[] solMessage(byte[] payer, byte[] to, byte[] blockhash, long lamports, String memo) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{1, 0, 2, 4});
        o.writeBytes(payer); o.writeBytes(to); o.writeBytes(SYSTEM_PROGRAM); o.writeBytes(unb58(MEMO_PROGRAM));
        o.writeBytes(blockhash);
        o.write(lamports > 0 ? 2 : 1);
        if (lamports > 0) {
            o.writeBytes(new byte[]{2, 2, 0, 1, 12, 2, 0, 0, 0});
            for (int i = 0; i < 8; i++) o.write((int) (lamports >>> (8 * i)) & 0xff);
        }
        byte[] mb = memo.getBytes(UTF_8);
        o.writeBytes(new byte[]{3, 0});
        compactU16(o, mb.length);
        o.writeBytes(mb);
        return o.toByteArray();
    }

    static Resp broadcast(Req r) {
        SolTx t;
        try { t = SolTx.parse(Base64.getDecoder().decode(r.req("signed_tx").trim())); }
        catch (RuntimeException e) { if (e instanceof Http h) throw h; throw fail(400, "invalid_tx"); }
        Quote q = quotesByHash.get(b58(t.blockhash));
        if (q == null || !Arrays.equals(t.message, q.message)) throw fail(400, "unknown_or_modified_tx");
        if (t.sigs.isEmpty() || !edVerify(t.keys.get(0), t.message, t.sigs.get(0))) throw fail(400, "invalid_signature");
        String txid = b58(t.sigs.get(0));
        if (q.txid != null) { if (q.txid.equals(txid)) return ok(m("txid", txid)); throw fail(409, "quote_already_paid"); }
        if (now() > q.exp) throw fail(400, "quote_expired");
        Wallet w = wallet(q.wallet);
        double sol = q.lamports / 1e9;
        boolean enough = q.currency.equals("SOL") ? w.sol + 1e-12 >= sol + SOL_FEE : w.usdc + 1e-9 >= q.usd && w.sol + 1e-12 >= SOL_FEE;
        if (!enough) throw fail(402, "insufficient_funds");
        if (q.currency.equals("SOL")) w.sol -= sol + SOL_FEE; else { w.usdc -= q.usd; w.sol -= SOL_FEE; }
        q.txid = txid;
        txs.put(txid, q);
        log("WALLET_TX " + txid + " quote=" + q.id + " wallet=" + q.wallet);
        return ok(m("txid", txid));
    }

    static final class SolTx {
        record Ix(int program, int[] accounts, byte[] data) {}
        final List<byte[]> sigs = new ArrayList<>(), keys = new ArrayList<>();
        final List<Ix> ixs = new ArrayList<>();
        byte[] message, blockhash;
        boolean versioned;

        static SolTx parse(byte[] b) {
            SolTx t = new SolTx();
            int[] p = {0};
            int ns = cu16(b, p);
            for (int i = 0; i < ns; i++) t.sigs.add(take(b, p, 64));
            int ms = p[0];
            if ((b[p[0]] & 0x80) != 0) { t.versioned = true; p[0]++; }
            take(b, p, 3);
            int nk = cu16(b, p);
            if (nk == 0) throw new IllegalArgumentException("no keys");
            for (int i = 0; i < nk; i++) t.keys.add(take(b, p, 32));
            t.blockhash = take(b, p, 32);
            int ni = cu16(b, p);
            for (int i = 0; i < ni; i++) {
                int prog = take(b, p, 1)[0] & 0xff;
                int na = cu16(b, p);
                int[] acc = new int[na];
                for (int j = 0; j < na; j++) acc[j] = take(b, p, 1)[0] & 0xff;
                t.ixs.add(new Ix(prog, acc, take(b, p, cu16(b, p))));
            }
            if (!t.versioned && p[0] != b.length) throw new IllegalArgumentException("trailing bytes");
            t.message = Arrays.copyOfRange(b, ms, b.length);
            return t;
        }

        String key(int i) { return i < keys.size() ? b58(keys.get(i)) : "lookup#" + i; }
    }

    static int cu16(byte[] b, int[] p) {
        int v = 0;
        for (int s = 0; s <= 14; s += 7) {
            int x = take(b, p, 1)[0] & 0xff;
            v |= (x & 0x7f) << s;
            if ((x & 0x80) == 0) return v;
        }
        throw new IllegalArgumentException("compact-u16");
    }

    static void compactU16(ByteArrayOutputStream o, int v) {
        while (true) { int x = v & 0x7f; v >>>= 7; if (v == 0) { o.write(x); return; } o.write(x | 0x80); }
    }

    static byte[] take(byte[] b, int[] p, int n) {
        if (n < 0 || p[0] + n > b.length) throw new IllegalArgumentException("truncated");
        byte[] r = Arrays.copyOfRange(b, p[0], p[0] + n);
        p[0] += n;
        return r;
    }

    // ───────────────────────────── server catalogue ─────────────────────────────
    static Resp catalog() throws IOException {
        if (catalogFile != null && Files.exists(Path.of(catalogFile))) {
            String s = Files.readString(Path.of(catalogFile));
            Object o;
            try { o = parseJson(s); } catch (RuntimeException e) { throw fail(500, "catalog_file_not_json"); }
            if (!(o instanceof Map<?, ?> mo) || !(mo.get("servers") instanceof List)) throw fail(500, "catalog_file_without_servers");
            return text(200, s, "application/json; charset=utf-8");
        }
        List<Object> servers = new ArrayList<>();
        String[][] list = {{"nl", "Amsterdam", "NL", "false"}, {"de1", "Frankfurt", "DE", "false"},
            {"de-fra-free", "Frankfurt", "DE", "true"}, {"us1", "Ashburn", "US", "false"}, {"sg1", "Singapore", "SG", "false"}};
        for (String[] s : list) {
            long subs = s[3].equals("true") ? 0 : devices.values().stream().filter(d -> d.exp > now()).count()
                + accounts.values().stream().filter(a -> a.exp > now()).count() + wallets.values().stream().filter(w -> w.exp > now()).count();
            servers.add(m("id", s[0], "alias", s[0].toUpperCase(Locale.ROOT), "host", serverHost, "city", s[1], "country_code", s[2],
                "status", "online", "free", Boolean.parseBoolean(s[3]), "max_users", 50,
                "transports", List.of("xhttp", "reality", "prism-bolt", "shadow-tls", "quic-obfs", "prism2"), "version", "stub",
                "disabled_transports", List.of(), "disable_pq", false, "enable_fec", false, "fec_redundancy_percent", 30,
                "load", m("cpu_pct", 5.0, "net_mbps", 1.0, "conn_count", subs)));
        }
        return ok(m("version", catalogVersion, "auto_chain", List.of("reality", "xhttp", "shadow-tls"), "servers", servers));
    }

    // ───────────────────────────── Shield ─────────────────────────────
    static void loadBlocklist() throws IOException {
        String text;
        if (blocklistFile != null) {
            long mt = Files.getLastModifiedTime(Path.of(blocklistFile)).toMillis();
            if (mt == blocklistMtime) return;
            blocklistMtime = mt;
            text = Files.readString(Path.of(blocklistFile));
        } else if (!blocklistText.isEmpty()) return;
        else {
            StringBuilder sb = new StringBuilder("# Stand-in Shield blocklist (built in): one domain or base58 address per line\n");
            String[] a = {"airdrop", "claim", "bonus", "giveaway", "reward", "verify", "secure-login", "unlock", "restore", "mint"};
            String[] b = {"wallet", "token", "nft", "swap", "defi", "stake"};
            for (String x : a) for (String y : b) { sb.append(x).append('-').append(y).append(".example\n").append(y).append('-').append(x).append(".test\n"); }
            for (int i = 1; i <= 3; i++) sb.append(b58(sha256("stub-drainer-" + i))).append('\n');
            text = sb.toString();
        }
        List<String> doms = new ArrayList<>();
        Set<String> addrs = new HashSet<>();
        for (String l : text.split("\n")) {
            l = l.trim();
            if (l.isEmpty() || l.startsWith("#")) continue;
            boolean addr = false;
            try { addr = l.length() >= 32 && unb58(l).length == 32; } catch (IllegalArgumentException ignored) {}
            if (addr) addrs.add(l); else doms.add(normDomain(l));
        }
        blockDomains = doms; blockAddrs = addrs; blocklistText = text;
        blocklistVersion = hex(sha256(text)).substring(0, 16);
        log("BLOCKLIST " + doms.size() + " domains, " + addrs.size() + " addresses, version " + blocklistVersion);
    }

    static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String normDomain(String d) {
        d = d.trim().toLowerCase(Locale.ROOT);
        int i = d.indexOf("://");
        if (i >= 0) d = d.substring(i + 3);
        for (char c : new char[]{'/', '?', '#'}) { i = d.indexOf(c); if (i >= 0) d = d.substring(0, i); }
        if ((i = d.lastIndexOf('@')) >= 0) d = d.substring(i + 1);
        if (!d.startsWith("[") && d.indexOf(':') == d.lastIndexOf(':') && d.indexOf(':') > 0) d = d.substring(0, d.indexOf(':'));
        while (d.endsWith(".")) d = d.substring(0, d.length() - 1);
        if (d.startsWith("www.")) d = d.substring(4);
        return d;
    }

    static String blockMatch(String d) {
        for (String b : blockDomains) if (d.equals(b) || d.endsWith("." + b)) return b;
        return null;
    }

    static Resp shield(Req r) throws Exception {
        loadBlocklist();
        switch (r.method + " " + r.path) {
            case "POST /v1/inspect/domain": {
                String raw = r.req("domain"), d = normDomain(raw);
                if (d.isEmpty()) throw fail(400, "domain_required");
                domainChecks.incrementAndGet();
                String hit = blockMatch(d);
                if (hit != null) {
                    domainBlocks.incrementAndGet();
                    return ok(m("verdict", "block", "confidence", 95, "source", "blocklist", "domain", d,
                        "reasons", List.of(m("code", "blocklist_match", "summary", d + " is on the Shield blocklist (entry " + hit + ")"))));
                }
                List<Object> warn = new ArrayList<>();
                if (Arrays.stream(d.split("\\.")).anyMatch(l -> l.startsWith("xn--")))
                    warn.add(m("code", "punycode", "summary", "Internationalised (punycode) name; may imitate another domain"));
                if (d.matches("\\d{1,3}(\\.\\d{1,3}){3}") || d.startsWith("["))
                    warn.add(m("code", "ip_literal", "summary", "Raw IP address instead of a domain name"));
                if (d.split("\\.").length > 5 || d.length() > 60)
                    warn.add(m("code", "suspicious_structure", "summary", "Unusually long or deeply nested name"));
                if (!warn.isEmpty()) return ok(m("verdict", "warn", "confidence", 60, "source", "heuristics", "domain", d, "reasons", warn));
                return ok(m("verdict", "allow", "confidence", 80, "source", "blocklist", "domain", d,
                    "reasons", List.of(m("code", "no_match", "summary", "Not on the blocklist (" + blockDomains.size() + " entries, version " + blocklistVersion + ")"))));
            }
            case "POST /v1/inspect/recipient": return recipient(r);
            case "POST /v1/inspect/tx": return inspectTx(r);
            case "GET /v1/health": {
                List<Object> comps = List.of(
                    m("component", "DomainIntel", "status", blockDomains.isEmpty() ? "missing" : "ready", "summary", blockDomains.size() + " blocked domains", "details", "version " + blocklistVersion),
                    m("component", "RecipientGuard", "status", "ready", "summary", blockAddrs.size() + " blocked addresses", "details", null),
                    m("component", "TxFirewall", "status", "ready", "summary", "Solana legacy/v0 transaction rules", "details", null));
                return ok(m("component_states", m("overall_status", blockDomains.isEmpty() ? "degraded" : "ok", "components", comps),
                    "queue_depth", m("in_flight_requests", IN_FLIGHT.get(), "pending_jobs", 0),
                    "provider_reachability", m("blocklist", true, "rpc", false),
                    "cache_stats", m("domain_checks", domainChecks.get(), "domain_blocks", domainBlocks.get(),
                        "recipient_checks", recipientChecks.get(), "tx_checks", txChecks.get(), "rpc_cache", null)));
            }
            case "GET /v1/blocklist.version": return text(200, blocklistVersion + "\n", "text/plain; charset=utf-8");
            case "GET /v1/blocklist": {
                Resp t = text(200, blocklistText, "text/plain; charset=utf-8");
                String ae = Optional.ofNullable(r.header("Accept-Encoding")).orElse("");
                if (!ae.toLowerCase(Locale.ROOT).contains("gzip")) return t;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(bo)) { gz.write(t.body()); }
                        return new Resp(200, bo.toByteArray(), t.type(), new LinkedHashMap<>(Map.of("Content-Encoding", "gzip")));
            }
            default: throw fail(404, "not_found");
        }
    }

    static boolean validAddress(String a) {
        try { return a != null && unb58(a.trim()).length == 32; } catch (IllegalArgumentException e) { return false; }
    }

    static Resp recipient(Req r) {
        String c = r.req("candidate"), clip = r.s("clipboard_address");
        recipientChecks.incrementAndGet();
        Set<String> trusted = new HashSet<>();
        if (r.body.get("trusted_recipients") instanceof List<?> l) for (Object o : l) trusted.add(String.valueOf(o).trim());
        String verdict, summary;
        int conf;
        if (!validAddress(c)) { verdict = "block"; conf = 90; summary = "Not a valid Solana address"; }
        else if (blockAddrs.contains(c)) { verdict = "block"; conf = 95; summary = "Address is on the Shield blocklist"; }
        else if (trusted.contains(c)) { verdict = "allow"; conf = 90; summary = "Address is in your trusted recipients"; }
        else if (clip != null && !clip.isBlank() && !clip.trim().equals(c)) {
            String k = clip.trim();
            boolean lookalike = k.length() > 8 && c.length() > 8 && k.substring(0, 4).equals(c.substring(0, 4)) && k.substring(k.length() - 4).equals(c.substring(c.length() - 4));
            verdict = lookalike ? "block" : "warn"; conf = lookalike ? 85 : 60;
            summary = lookalike ? "Looks like address poisoning: only the start and end match the copied address" : "Differs from the address on the clipboard";
        } else { verdict = "allow"; conf = 50; summary = "No known risk for this address"; }
        return ok(m("verdict", verdict, "candidate", c, "recipient_assessment", m("confidence", conf, "summary", summary)));
    }

    static Resp inspectTx(Req r) {
        txChecks.incrementAndGet();
        SolTx t;
        try { t = SolTx.parse(Base64.getDecoder().decode(r.req("tx_base64").trim())); }
        catch (Http h) { throw h; }
        catch (RuntimeException e) { return ok(m("verdict", "block", "confidence", 90, "reason_codes", List.of("malformed_tx"))); }
        List<String> block = new ArrayList<>(), warn = new ArrayList<>();
        String wallet = r.s("wallet_pubkey"), dapp = r.s("dapp_domain");
        if (wallet != null && !wallet.isBlank() && !t.key(0).equals(wallet.trim())) warn.add("fee_payer_not_wallet");
        if (dapp != null && !dapp.isBlank() && blockMatch(normDomain(dapp)) != null) block.add("dapp_blocklisted");
        for (SolTx.Ix ix : t.ixs) {
            String prog = t.key(ix.program());
            byte[] d = ix.data();
            if (prog.equals(b58(SYSTEM_PROGRAM)) && d.length >= 4) {
                int kind = (d[0] & 0xff) | (d[1] & 0xff) << 8;
                if (kind == 2 && d.length >= 12 && ix.accounts().length >= 2) {
                    long lam = 0;
                    for (int i = 0; i < 8; i++) lam |= (long) (d[4 + i] & 0xff) << (8 * i);
                    if (blockAddrs.contains(t.key(ix.accounts()[1]))) block.add("recipient_blocklisted");
                    if (lam > 100_000_000_000L) warn.add("large_transfer");
                } else if (kind == 1) block.add("account_assign");
            } else if (prog.equals(TOKEN_PROGRAM) && d.length >= 1) {
                int kind = d[0] & 0xff;
                if (kind == 6) block.add("set_authority");
                else if (kind == 4 || kind == 13) warn.add("token_approval");
                else if (kind == 3 || kind == 12) {
                    int dest = kind == 3 ? 1 : 2;  // Transfer: [src, dest, owner]; TransferChecked: [src, mint, dest, owner]
                    if (ix.accounts().length > dest && blockAddrs.contains(t.key(ix.accounts()[dest]))) block.add("recipient_blocklisted");
                }
            } else if (!KNOWN_PROGRAMS.contains(prog)) warn.add("unknown_program:" + prog);
        }
        List<String> codes = new ArrayList<>(block); codes.addAll(warn);
        String verdict = !block.isEmpty() ? "block" : !warn.isEmpty() ? "warn" : "allow";
        if (codes.isEmpty()) codes.add("no_risk_found");
        return ok(m("verdict", verdict, "confidence", block.isEmpty() ? (warn.isEmpty() ? 80 : 60) : 90, "reason_codes", codes,
            "instructions", t.ixs.size(), "fee_payer", t.key(0)));
    }

    // ───────────────────────────── admin (stand-in) routes ─────────────────────────────
    static Resp admin(Req r) throws Exception {
        String p = r.path;
        if (r.method.equals("GET") && p.equals("/__stub/health")) return ok(m("ok", true, "accounts", accounts.size(), "devices", devices.size()));
        if (r.method.equals("GET") && p.equals("/__stub/mailbox")) {
            Map<String, Object> mail = mailbox.get(normEmail(Optional.ofNullable(r.q.get("email")).orElse("")));
            if (mail == null) throw fail(404, "no_mail");
            return ok(mail);
        }
        if (r.method.equals("POST") && p.equals("/__stub/telegram/confirm")) return tgConfirm(r);
        if (r.method.equals("POST") && p.equals("/__stub/telegram/expire")) {
            Tg t = tgSession(r.req("nonce"));
            if (!t.state.equals("pending")) throw fail(409, "nonce_" + t.state);
            t.state = "expired";
            return ok(m("ok", true, "nonce", t.nonce, "status", "expired"));
        }
        if (r.method.equals("GET") && p.startsWith("/__stub/telegram/")) {
            Tg t = tgSession(p.substring("/__stub/telegram/".length()));
            return text(200, "<!doctype html><meta charset=utf-8><title>Stand-in Telegram bot</title><h1>Stand-in for the Telegram login bot</h1>"
                + "<p>Login request " + t.nonce + " is " + t.state + ".</p><form method=post action=/__stub/telegram/confirm>"
                + "<input type=hidden name=nonce value=" + t.nonce + ">Telegram id <input name=telegram_id value=1000001> "
                + "username <input name=username value=stub_user> <button>Confirm</button></form>", "text/html; charset=utf-8");
        }
        if (p.startsWith("/__stub/pay/")) {
            String[] seg = p.substring("/__stub/pay/".length()).split("/");
            Payment pay = payments.get(seg[0]);
            if (pay == null) throw fail(404, "unknown_payment");
            if (r.method.equals("GET") && seg.length == 1)
                return text(200, "<!doctype html><meta charset=utf-8><title>Stand-in payment page</title><h1>Stand-in payment page (no money moves)</h1>"
                    + "<p>Payment " + pay.id + ": plan " + esc(pay.planId) + ", " + pay.months + " month(s), " + pay.usd + " USD via " + esc(pay.provider)
                    + ". Status: " + pay.status + ".</p><form method=post action=/__stub/pay/" + pay.id + "/complete><button>Pay</button></form>"
                    + "<form method=post action=/__stub/pay/" + pay.id + "/cancel><button>Cancel</button></form>", "text/html; charset=utf-8");
            if (r.method.equals("POST") && seg.length == 2 && (seg[1].equals("complete") || seg[1].equals("cancel")))
                return payComplete(pay, seg[1].equals("complete"));
            throw fail(404, "not_found");
        }
        if (r.method.equals("POST") && p.equals("/__stub/wallet/balance")) {
            Wallet w = wallet(r.req("wallet"));
            if (r.body.get("usdc") != null) w.usdc = dbl(r.body.get("usdc"));
            if (r.body.get("sol") != null) w.sol = dbl(r.body.get("sol"));
            return ok(m("wallet", w.addr, "usdc", w.usdc, "sol", w.sol));
        }
        if (r.method.equals("POST") && p.equals("/__stub/google/purchase")) {
            Purchase pu = new Purchase();
            pu.token = r.req("purchase_token"); pu.product = r.req("product_id"); pu.order = r.s("order_id");
            pu.exp = now() + (r.body.get("days") != null ? lng(r.body.get("days")) : 30) * DAY;
            if (purchases.containsKey(pu.token)) throw fail(409, "purchase_exists");
            purchases.put(pu.token, pu);
            return ok(m("ok", true, "purchase_token", pu.token, "product_id", pu.product, "expire_at", pu.exp));
        }
        if (r.method.equals("POST") && p.equals("/__stub/promo")) {
            String spec = r.req("code") + ":" + lng(r.body.get("days")) + ":" + (r.body.get("max_uses") != null ? lng(r.body.get("max_uses")) : "")
                + (r.s("valid_until") != null ? ":" + r.s("valid_until") : "");
            addPromo(spec);
            return ok(m("ok", true, "code", r.req("code").toUpperCase(Locale.ROOT)));
        }
        throw fail(404, "not_found");
    }

    // ───────────────────────────── small helpers ─────────────────────────────
    static long now() { return System.currentTimeMillis(); }
    static byte[] random(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }
    static String b64url(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    static byte[] pbkdf2(String pw, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pw.toCharArray(), salt, 60_000, 256)).getEncoded();
    }

    static final byte[] ED25519_X509 = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    static boolean edVerify(byte[] pub, byte[] msg, byte[] sig) {
        try {
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(concat(ED25519_X509, pub))));
            s.update(msg);
            return s.verify(sig);
        } catch (Exception e) { return false; }
    }

    static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    static String b58(byte[] in) {
        BigInteger n = new BigInteger(1, in), r58 = BigInteger.valueOf(58);
        StringBuilder sb = new StringBuilder();
        while (n.signum() > 0) { BigInteger[] qr = n.divideAndRemainder(r58); sb.append(B58.charAt(qr[1].intValue())); n = qr[0]; }
        for (byte x : in) { if (x != 0) break; sb.append('1'); }
        return sb.reverse().toString();
    }

    static byte[] unb58(String s) {
        BigInteger n = BigInteger.ZERO, r58 = BigInteger.valueOf(58);
        int zeros = 0;
        boolean lead = true;
        for (char c : s.toCharArray()) {
            int d = B58.indexOf(c);
            if (d < 0) throw new IllegalArgumentException("base58");
            if (lead && d == 0) zeros++; else lead = false;
            n = n.multiply(r58).add(BigInteger.valueOf(d));
        }
        byte[] raw = n.signum() == 0 ? new byte[0] : n.toByteArray();
        if (raw.length > 1 && raw[0] == 0) raw = Arrays.copyOfRange(raw, 1, raw.length);
        return concat(new byte[zeros], raw);
    }

    static long lng(Object o) {
        if (o instanceof Number n) return n.longValue();
        try { return Long.parseLong(String.valueOf(o).trim()); } catch (NumberFormatException e) { throw fail(400, "invalid_number"); }
    }

    static double dbl(Object o) {
        if (o instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(String.valueOf(o).trim()); } catch (NumberFormatException e) { throw fail(400, "invalid_number"); }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    // ───────────────────────────── JSON ─────────────────────────────
    static String toJson(Object o) { StringBuilder sb = new StringBuilder(); wj(sb, o); return sb.toString(); }

    static void wj(StringBuilder sb, Object o) {
        if (o == null) sb.append("null");
        else if (o instanceof String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                int e = "\"\\\n\r\t".indexOf(c);
                if (e >= 0) sb.append('\\').append("\"\\nrt".charAt(e));
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
            }
            sb.append('"');
        } else if (o instanceof Boolean || o instanceof Integer || o instanceof Long) sb.append(o);
        else if (o instanceof Number n) {
            double d = n.doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
        } else if (o instanceof Map<?, ?> mp) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            mp.forEach((k, v) -> { StringBuilder e = new StringBuilder(); wj(e, String.valueOf(k)); e.append(':'); wj(e, v); j.add(e); });
            sb.append(j);
        } else if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : c) { StringBuilder e = new StringBuilder(); wj(e, x); j.add(e); }
            sb.append(j);
        } else wj(sb, String.valueOf(o));
    }

    static Object parseJson(String s) { return new JP(s).top(); }

    /** Minimal JSON parser: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double. */
    static final class JP {
        final String s;
        int i;
        JP(String s) { this.s = s; }
        Object top() { Object v = val(); ws(); if (i != s.length()) throw err(); return v; }
        RuntimeException err() { return new IllegalArgumentException("bad JSON at " + i); }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        boolean eat(char c) { ws(); if (i < s.length() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw err(); }

        Object val() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = str(); expect(':'); m.put(k, val()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(val()); while (eat(','));
                expect(']');
                return l;
            }
            if (i < s.length() && s.charAt(i) == '"') return str();
            for (Object lit : new Object[]{true, false, null}) if (s.startsWith(String.valueOf(lit), i)) { i += String.valueOf(lit).length(); return lit; }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String t = s.substring(st, i);
            if (t.isEmpty()) throw err();
            return t.matches("-?\\d{1,18}") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
        }

        String str() {
            if (i >= s.length() || s.charAt(i++) != '"') throw err();
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else { int k = "nrtbf".indexOf(e); sb.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e); }
            }
            return sb.toString();
        }
    }
}
