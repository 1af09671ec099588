/*
 * Checks an exported JSON proof of an audit chain and grades each finding as OK, INFO, UNBEWIESEN
 * or FEHLER in an ordered report. The public entry point parses the text and hands the root object
 * to a one-shot Lauf. Lauf runs fixed steps in order: keys, chain, head and known states, policy
 * versions, spec versions from schema 2.1 on, and finally runs. Later steps read state that
 * earlier steps fill: admitted keys, full entries by seq, signed flags, legacy seqs, and policy
 * and spec hashes. Content problems add lines and checking goes on, while a Strukturfehler stops
 * the pass and becomes one closing error line.
 */
package io.mellelor.verifier;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rechnet den Nachweis eines Exports nach und stuft jeden Befund ein.
 */
public final class Verifier {

    /** prevHash des ersten Elements einer ungekuerzten Kette. */
    static final String GENESIS = "GENESIS";

    /** Beweiskraft einer einzelnen Zeile. */
    public enum Stufe { OK, INFO, UNBEWIESEN, FEHLER }

    /** Eine Zeile des Berichts. */
    public record Zeile(Stufe stufe, String text) {}

    /** Ein frueher bewiesener Stand der Kette. */
    public record Bekannt(long seq, String entryHash) {}

    /** Der Bericht ueber alle Schritte. Exit-Code: 1 bei Fehlern, 2 bei Unbewiesenem, sonst 0. */
    public static final class Bericht {
        /**
         * Lines are kept in the order they are added, which is the order of the checks, and
         * callers only ever get a copy.
         */
        private final List<Zeile> zeilen = new ArrayList<>();
        /**
         * These four helpers only append. Because they are package-private, only code in this
         * package can add lines.
         */
        void ok(String t) { zeilen.add(new Zeile(Stufe.OK, t)); }
        void info(String t) { zeilen.add(new Zeile(Stufe.INFO, t)); }
        void unbewiesen(String t) { zeilen.add(new Zeile(Stufe.UNBEWIESEN, t)); }
        void fehler(String t) { zeilen.add(new Zeile(Stufe.FEHLER, t)); }

        /** @return die Zeilen in der Reihenfolge der Pruefung. */
        public List<Zeile> zeilen() { return List.copyOf(zeilen); }

        /**
         * FEHLER outranks UNBEWIESEN. For example, lines graded OK, UNBEWIESEN and FEHLER give 1,
         * lines graded OK and UNBEWIESEN give 2, and an empty report or one with only OK and INFO
         * gives 0.
         */
        public int exitCode() {
            if (zeilen.stream().anyMatch(z -> z.stufe() == Stufe.FEHLER)) return 1;
            return zeilen.stream().anyMatch(z -> z.stufe() == Stufe.UNBEWIESEN) ? 2 : 0;
        }
    }

    /**
     * Finds "version=N;hash=H" as a group in a semicolon-separated detail text. The group must
     * start at the beginning or after ';' and end at ';' or the end. With at most 9 digits,
     * Integer.parseInt in step 7 cannot overflow. The 64 lowercase hex digits are the form sha256
     * produces. For example, "x=1;version=3;hash=<64 hex>" yields group 1 = "3".
     */
    private static final Pattern POLICY =
            Pattern.compile("(?:^|;)version=(\\d{1,9});hash=([0-9a-f]{64})(?:;|$)");

    /** Bindungen an Spec-Fassungen, pruefbar ab Schema 2.1. */
    private static final Pattern SPEC_BINDUNG =
            Pattern.compile("(?:^|;)spec=([A-Za-z0-9_.-]{1,64});version=(\\d{1,9});hash=([0-9a-f]{64})(?:;|$)");

    /**
     * Holds only static members and is never instantiated.
     */
    private Verifier() {}

    /**
     * Prueft einen Export (Roh-JSON).
     *
     * @param vertrauteFingerabdruecke Hex des erwarteten Key-Fingerabdrucks (SHA-256 des DER);
     *                                 leer heisst: nichts ist verankert, der Bericht sagt das ehrlich
     * @param bekannt                  Staende, die der Aufrufer frueher bewiesen hat; geprueft wird,
     *                                 ob sie unveraendert enthalten sind oder die Kette gekuerzt wurde
     */
    public static Bericht pruefe(String json, Set<String> vertrauteFingerabdruecke, List<Bekannt> bekannt) {
        final Object wurzel;
        try {
            // A parse failure reported as IllegalArgumentException becomes the report's only line.
            // Any other exception from the parser is not caught here.
            wurzel = Json.lies(json);
        } catch (IllegalArgumentException e) {
            final Bericht b = new Bericht();
            b.fehler("Datei ist kein gueltiges JSON: " + e.getMessage());
            return b;
        }
        // The root must be an object. An array or a scalar ends the check with a single error
        // line.
        if (!(wurzel instanceof Map<?, ?> m)) {
            final Bericht b = new Bericht();
            b.fehler("Export ist kein JSON-Objekt.");
            return b;
        }
        // m is already known to be a Map here, so objekt only casts and cannot throw.
        return pruefe(objekt(m), vertrauteFingerabdruecke, bekannt);
    }

    /**
     * Takes an already parsed export. Anchors are normalised so they compare with computed
     * fingerprints, and a null bekannt list counts as empty.
     */
    static Bericht pruefe(Map<String, Object> export, Set<String> anker, List<Bekannt> bekannt) {
        final Bericht b = new Bericht();
        // A Strukturfehler or other runtime exception stops the remaining steps. Lines recorded
        // before it stay in the report and the error line is appended after them, so a report can
        // be partial.
        try {
            new Lauf(b, export, normalisiere(anker), bekannt == null ? List.of() : bekannt).pruefe();
        } catch (Strukturfehler e) {
            b.fehler("Export unvollstaendig oder falsch aufgebaut: " + e.getMessage());
        } catch (RuntimeException e) {
            // Jede andere Ausnahme endet als Fehlerzeile, der Bericht verstummt nicht.
            b.fehler("Pruefung abgebrochen, Export nicht auswertbar: "
                    + e.getClass().getSimpleName() + " " + e.getMessage());
        }
        // The report is returned in every case, also after an abort.
        return b;
    }

    /** Struktur-Zugriff mit Fehlernachweis statt NullPointer. */
    private static final class Strukturfehler extends RuntimeException {
        /**
         * Thrown by the structural accessors below. It unwinds out of Lauf to the catch in pruefe.
         */
        Strukturfehler(String m) { super(m); }
    }

    /**
     * Holds the state of one pass. The fields accumulate across the steps of pruefe, so each
     * instance serves a single call.
     */
    private static final class Lauf {
        private final Bericht b;
        private final Map<String, Object> export;
        private final Set<String> anker;
        private final List<Bekannt> bekannt;

        Lauf(Bericht b, Map<String, Object> export, Set<String> anker, List<Bekannt> bekannt) {
            this.b = b;
            this.export = export;
            this.anker = anker;
            this.bekannt = bekannt;
        }

        void pruefe() {
            // schemaVersion must start with "2.". A missing value prints as "Schema null". Values
            // such as "1.9" or "3.0" stop the check after this one line.
            final String schema = text(export, "schemaVersion");
            if (schema == null || !schema.startsWith("2.")) {
                b.fehler("Schema " + schema + " enthaelt keinen pruefbaren Nachweis (erst ab 2.0).");
                return;
            }
            // This must be set before step 6b and before pruefeSpecBindung, because both read it.
            schemaMinor = schemaMinor(schema);
            b.info("Export: Schema " + schema + ", Umfang " + text(export, "scope")
                    + ", erstellt " + text(export, "erstelltAm"));
            final Map<String, Object> nachweis = objekt(pflicht(export, "nachweis"));
            // Keys come first because every later signature check looks up the schluessel map this
            // step fills.
            schritt1Schluessel(objekt(pflicht(nachweis, "schluessel")));
            final List<Object> kette = liste(pflicht(nachweis, "kette"));
            // The chain must precede the run step, which reads eintraege, eintragSigniert and
            // legacySeqs.
            schritt2bis4Kette(kette);
            // The head is optional and passed raw. Step 5 decides whether its absence is an error.
            schritt5Kopf(kette, nachweis.get("kopf"));
            // Policies are recorded before runs so that applied policy versions can be looked up.
            schritt6Policies(liste(pflicht(nachweis, "policyVersionen")));
            // Ab Schema 2.1 ist 'specVersionen' Pflicht; fehlt das Feld, wird das gemeldet
            // und die Pruefung laeuft mit einer leeren Liste weiter.
            if (schemaMinor >= 1) {
                // An absent field gives an empty list plus an error. A field that is present but
                // not a list throws Strukturfehler in liste.
                final Object roh = nachweis.get("specVersionen");
                schritt6bSpecFassungen(roh == null ? List.of() : liste(roh), roh == null);
            }
            // Runs go last because they are checked against everything collected above.
            schritt7Runs(liste(pflicht(export, "runs")), liste(pflicht(nachweis, "runManifeste")));
        }

        /**
         * Reads the digits after "2." up to the first non-digit. For example, "2.1" gives 1 and
         * "2.10-rc" gives 10. An empty or non-numeric minor throws inside and falls back to 0, so
         * it is treated like 2.0.
         */
        private static int schemaMinor(String schema) {
            try {
                return Integer.parseInt(schema.substring(2).split("[^0-9]")[0]);
            } catch (RuntimeException e) {
                return 0;
            }
        }

        /**
         * Set once in pruefe. A value of 1 or more enables step 6b and real spec-binding checks.
         */
        private int schemaMinor;
        /**
         * Makes the schema 2.0 spec-binding notice appear at most once per pass.
         */
        private boolean specHinweisGegeben;

        /**
         * A null key ID yields null, so callers treat it like an unknown or untrusted key.
         */
        private PublicKey schluessel(String kid) {
            return kid == null ? null : schluessel.get(kid);
        }

        /** Schritt 1 — lesbare und (falls verankert) vertraute Public Keys nach Schluessel-ID. */
        private final Map<String, PublicKey> schluessel = new TreeMap<>();

        /**
         * Each entry is checked on its own. An unreadable key gives an error and is skipped. With
         * no anchors, every readable key is admitted but marked unproven. With anchors, only a key
         * whose fingerprint matches is admitted, and any other key is reported and left out.
         */
        private void schritt1Schluessel(Map<String, Object> ring) {
            if (ring.isEmpty()) {
                b.unbewiesen("Schluessel: keine Public Keys im Export — Signaturen nicht pruefbar.");
            }
            for (Map.Entry<String, Object> eintrag : ring.entrySet()) {
                // objekt and text sit outside the try, so a non-object entry or a non-text field
                // aborts the whole pass instead of skipping one key.
                final Map<String, Object> s = objekt(eintrag.getValue());
                final String pem = text(s, "publicKeyPem");
                final PublicKey pk;
                final String fp;
                try {
                    // The fingerprint is the lowercase hex SHA-256 of the DER bytes, the same form
                    // the normalised anchors take.
                    final byte[] der = pemZuDer(pem);
                    pk = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
                    fp = sha256(der);
                } catch (Exception e) {
                    b.fehler("Schluessel " + eintrag.getKey() + ": Public Key nicht lesbar ("
                            + e.getMessage() + ").");
                    continue;
                }
                final String behauptet = text(s, "fingerabdruckSha256");
                // The claimed fingerprint is normalised first, so "AB:CD…" matches "abcd…". A
                // mismatch is reported, but the key can still be admitted if its real fingerprint
                // is anchored.
                if (behauptet != null && !fp.equals(normalisiere(behauptet))) {
                    b.fehler("Schluessel " + eintrag.getKey() + ": angegebener Fingerabdruck passt nicht zum Key.");
                }
                if (anker.isEmpty()) {
                    b.unbewiesen("Schluessel " + eintrag.getKey() + " (" + fp
                            + "): nicht verankert — ohne --schluessel ist nur innere Konsistenz belegt.");
                } else if (anker.contains(fp)) {
                    b.ok("Schluessel " + eintrag.getKey() + ": Fingerabdruck " + fp + " ist vertraut.");
                } else {
                    b.info("Schluessel " + eintrag.getKey() + ": Fingerabdruck " + fp
                            + " ist nicht vertraut — damit Signiertes gilt als Verletzung.");
                    // Signatures by this key later fail the lookup in schluessel(kid) and are
                    // reported as errors.
                    continue; // => unvertrauter Schluessel wird nicht aufgenommen
                }
                // Only readable keys that are anchored, or all readable keys when there are no
                // anchors, reach the map used by every signature check.
                schluessel.put(eintrag.getKey(), pk);
            }
        }

        /** Volle Eintraege nach seq. */
        private final Map<Long, Map<String, Object>> eintraege = new LinkedHashMap<>();
        /** Wie viele gehashte Elemente (volle Eintraege oder Stellvertreter). */
        private int gehashteElemente;
        /** Ob ein voller Eintrag signiert ist, nach seq. */
        private final Map<Long, Boolean> eintragSigniert = new LinkedHashMap<>();

        /**
         * Schritte 2–4: Verkettung, Kontinuitaet, Kommitments.
         */
        private void schritt2bis4Kette(List<Object> kette) {
            // With no elements, gehashteElemente stays 0, so step 5 does not demand a head.
            if (kette.isEmpty()) {
                b.unbewiesen("Kette: der Export enthaelt keine Eintraege — nichts zu pruefen.");
                return;
            }
            // -1 means no element has been seen yet, so the first seq sets the expectation without
            // a gap check.
            long erwarteteSeq = -1;
            // vorgaenger is the hash of the last hashed element. vorgaengerLegacy marks that the
            // element directly before was legacy.
            String vorgaenger = null;
            boolean vorgaengerLegacy = false;
            int voll = 0;
            int stellvertreter = 0;
            int legacy = 0;
            int unsigniert = 0;
            long erste = -1;
            long letzte = -1;
            for (Object o : kette) {
                final Map<String, Object> e = objekt(o);
                final String typ = text(e, "typ");
                // seq must be an integer. A missing or non-integer seq aborts the pass.
                final long seq = zahl(e, "seq");
                if (erste < 0) erste = seq;
                // For example, seqs 5, 6, 8 report "expected 7, found 8". The expectation then
                // resets to 9, so one gap is reported once. A repeated 5, 5 reports "expected 6".
                if (erwarteteSeq >= 0 && seq != erwarteteSeq) {
                    b.fehler("Verkettung: Luecke oder Umordnung — erwartet seq=" + erwarteteSeq
                            + ", gefunden seq=" + seq + " (Eintraege fehlen).");
                }
                erwarteteSeq = seq + 1;
                letzte = seq;
                // Legacy elements carry no hash or signature and do not count as hashed. Their seq
                // is remembered for step 7.
                if ("legacy".equals(typ)) {
                    // Vor der Attestierung — Verkettung laeuft weiter, Inhalt bleibt unbelegt.
                    legacy++;
                    legacySeqs.add(seq);
                    // The next hashed element must then start a fresh chain with prevHash
                    // "GENESIS".
                    vorgaengerLegacy = true;
                    continue;
                }
                final String prev = text(e, "prevHash");
                final String hash = text(e, "entryHash");
                // An element without hashes is neither counted nor linked. vorgaenger keeps the
                // last good hash, so the next element is compared with that hash.
                if (prev == null || hash == null) {
                    b.fehler("Eintrag seq=" + seq + ": prevHash/entryHash fehlen.");
                    continue;
                }
                if ("eintrag".equals(typ)) {
                    voll++;
                    // Kommitment nachrechnen: sonst wuerde ein nachtraeglich geaenderter Inhalt
                    // mit dem alten Hash durchgehen.
                    final String neu = sha256(kanonisch(e, seq).getBytes(StandardCharsets.UTF_8));
                    if (!neu.equals(hash)) {
                        b.fehler("Eintrag seq=" + seq + " (" + text(e, "action")
                                + "): Inhalt passt nicht zum Hash — nachtraeglich veraendert.");
                    }
                    // The entry is stored even after a mismatch, which is already reported. Step 7
                    // still compares runs against it.
                    eintraege.put(seq, e);
                } else if ("stellvertreter".equals(typ)) {
                    stellvertreter++;
                } else {
                    // An unknown type is reported and skipped, so it is not counted, signed or
                    // linked.
                    b.fehler("Element seq=" + seq + ": unbekannter Typ '" + typ + "'.");
                    continue;
                }
                gehashteElemente++;
                // Signatures are checked for full entries and for stellvertreter elements alike.
                // For stellvertreter elements only the hash string is covered.
                final boolean signiert = pruefeSignatur(e, seq, hash);
                if (!signiert) unsigniert++;
                if ("eintrag".equals(typ)) eintragSigniert.put(seq, signiert);
                // The first hashed element after no legacy predecessor has nothing to link to. The
                // report only says whether its prevHash is GENESIS or points before the export.
                if (vorgaenger == null && !vorgaengerLegacy) {
                    // Eine ungekuerzte Kette (prevHash = "GENESIS") belegt ihren Anfang; eine
                    // gekuerzte Kette belegt ihn nicht — und sagt das ehrlich.
                    b.info(GENESIS.equals(prev)
                            ? "Verkettung: Beweis beginnt am Anfang der Kette (GENESIS)."
                            : "Verkettung: Beweis beginnt bei seq=" + seq + "; dessen Vorgaenger ("
                            + kurz(prev) + ") liegt vor dem Export und ist nicht Teil des Beweises.");
                } else {
                    // For example, after legacy seqs 0–2, seq 3 must carry prevHash "GENESIS".
                    // Otherwise it must carry the previous element's entryHash.
                    final String erwartet = vorgaengerLegacy ? GENESIS : vorgaenger;
                    if (!prev.equals(erwartet)) {
                        b.fehler("Verkettung bei seq=" + seq + " gebrochen: prevHash passt nicht zum Vorgaenger.");
                    }
                }
                // Only elements that reached this point become the predecessor, which clears the
                // legacy flag.
                vorgaenger = hash;
                vorgaengerLegacy = false;
            }
            // This summary always appears once the chain is non-empty. It reports that the range
            // was checked, not that it was free of errors.
            b.ok("Kette: seq " + erste + "–" + letzte + " geprueft (" + voll + " volle Eintraege, "
                    + stellvertreter + " Stellvertreter" + (legacy > 0 ? ", " + legacy + " Legacy" : "") + ").");
            if (legacy > 0) {
                b.unbewiesen("Kette: " + legacy + " Legacy-Eintraege (vor der Attestierung) sind "
                        + "nicht pruefbar.");
            }
            if (unsigniert > 0) {
                b.unbewiesen("Kette: " + unsigniert + " Elemente sind unsigniert — "
                        + "Hashes verkettet, Urheberschaft nicht belegt.");
            }
        }

        /**
         * Prueft die Signatur eines Elements und liefert, ob es signiert ist; eine Signatur mit
         * unbekanntem oder unvertrautem Schluessel zaehlt als signiert und wird als Fehler gemeldet.
         */
        private boolean pruefeSignatur(Map<String, Object> e, long seq, String hash) {
            // An absent or blank signature means unsigned, which is not an error in itself.
            final String sig = text(e, "signature");
            if (sig == null || sig.isBlank()) {
                return false;
            }
            final String kid = text(e, "keyId");
            final PublicKey pk = schluessel(kid);
            // A signature whose key is unknown or untrusted counts as signed, so it raises an
            // error rather than the unsigned count.
            if (pk == null) {
                b.fehler("Element seq=" + seq + ": signiert mit Schluessel '" + kid
                        + "', der nicht vertraut ist oder nicht im Export liegt.");
                return true;
            }
            // The signature covers the entryHash text as given in the element, not a recomputed
            // value.
            if (!signaturGueltig(pk, hash, sig)) {
                b.fehler("Element seq=" + seq + ": Signatur ungueltig.");
            }
            return true;
        }

        /**
         * Schritt 5 — Kopf der Kette und bekannte Staende.
         */
        private void schritt5Kopf(List<Object> kette, Object kopfRoh) {
            // This is the last element of any type, including legacy, and is compared with the
            // head below.
            final Map<String, Object> letztes = kette.isEmpty() ? null : objekt(kette.get(kette.size() - 1));
            // A missing head is an error once any hashed element exists. If only legacy elements
            // exist, or there are none, the head's absence is only unproven.
            if (kopfRoh == null && gehashteElemente > 0) {
                b.fehler("Kopf fehlt, obwohl die Kette gehashte Eintraege enthaelt — "
                        + "der Export wurde veraendert.");
            } else if (kopfRoh == null) {
                b.unbewiesen("Kopf: kein signierter Ketten-Kopf im Export — "
                        + "Vollstaendigkeit am Ende nicht belegt.");
            } else {
                final Map<String, Object> kopf = objekt(kopfRoh);
                final long seq = zahl(kopf, "seq");
                final String hash = text(kopf, "entryHash");
                final String sig = text(kopf, "signature");
                // A null entryHash makes signaturGueltig fail internally and return false, so it
                // is reported as an invalid signature.
                if (sig != null && !sig.isBlank()) {
                    final PublicKey pk = schluessel(text(kopf, "keyId"));
                    if (pk == null || !signaturGueltig(pk, hash, sig)) {
                        b.fehler("Kopf seq=" + seq + ": Signatur ungueltig "
                                + "oder Schluessel nicht vertraut.");
                    }
                } else {
                    b.unbewiesen("Kopf seq=" + seq + ": unsigniert.");
                }
                // The head must name exactly the last element's seq and entryHash. For example, if
                // the chain ends at 41 and the head says 42, entries at the end are reported
                // missing.
                if (letztes == null) {
                    b.info("Kopf: seq=" + seq + " (keine Kette im Export).");
                } else if (zahl(letztes, "seq") == seq
                        && Objects.equals(text(letztes, "entryHash"), hash)) {
                    b.ok("Kopf: Kette endet genau am signierten Kopf (seq=" + seq + ").");
                } else {
                    b.fehler("Kopf verlangt seq=" + seq + ", die Kette endet bei seq="
                            + zahl(letztes, "seq") + " — Eintraege am Ende fehlen oder der Kopf "
                            + "gehoert nicht zur Kette.");
                }
            }
            // Each known state is looked up by a linear scan for its seq in the exported chain.
            for (Bekannt k : bekannt) {
                Map<String, Object> treffer = null;
                for (Object o : kette) {
                    final Map<String, Object> e = objekt(o);
                    if (zahl(e, "seq") == k.seq()) {
                        treffer = e;
                        break;
                    }
                }
                // For example, with an export covering 100–150: a known seq 160 means truncation,
                // a known seq 50 lies before the export, and a known seq 120 with another hash
                // means rewriting. The caller's hash is normalised before it is compared.
                final long letzteSeq = letztes == null ? -1 : zahl(letztes, "seq");
                if (treffer == null && k.seq() > letzteSeq) {
                    b.fehler("Bekannter Stand seq=" + k.seq()
                            + " fehlt — die Kette wurde nach diesem Stand gekuerzt.");
                } else if (treffer == null) {
                    b.info("Bekannter Stand seq=" + k.seq()
                            + " liegt vor dem Export und ist hier nicht pruefbar.");
                } else if (!normalisiere(k.entryHash()).equals(text(treffer, "entryHash"))) {
                    b.fehler("Bekannter Stand seq=" + k.seq()
                            + " hat einen anderen Hash — die Kette wurde neu geschrieben.");
                } else {
                    b.ok("Bekannter Stand seq=" + k.seq() + " ist unveraendert enthalten.");
                }
            }
        }

        // Schritt 6 — Policy-Versionen.
        /** version → contentHash der geprueften Fassungen, fuer die Runs. */
        private final Map<Integer, String> policies = new TreeMap<>();

        /**
         * Each version must have a matching content hash and, if signed, a valid signature. Only
         * then is its hash recorded for the run check.
         */
        private void schritt6Policies(List<Object> versionen) {
            for (Object o : versionen) {
                final Map<String, Object> p = objekt(o);
                final long v = zahl(p, "version");
                // The range 1 to Integer.MAX_VALUE makes the cast below lossless.
                if (v < 1 || v > Integer.MAX_VALUE) {
                    b.fehler("Policy-Version " + v + " ausserhalb des gueltigen Bereichs.");
                    continue;
                }
                final int version = (int) v;
                final String content = text(p, "content");
                final String hash = text(p, "contentHash");
                // A null content, a null hash or a wrong hash all mean the version is not
                // recorded.
                if (content == null || hash == null
                        || !sha256(content.getBytes(StandardCharsets.UTF_8)).equals(hash)) {
                    b.fehler("Policy v" + version + ": Inhalt passt nicht zum contentHash — veraendert.");
                    continue;
                }
                final String sig = text(p, "signature");
                // An invalid signature drops the version. An unsigned version is still recorded,
                // with an UNBEWIESEN line.
                if (sig != null && !sig.isBlank()) {
                    final PublicKey pk = schluessel(text(p, "keyId"));
                    if (pk == null || !signaturGueltig(pk, hash, sig)) {
                        b.fehler("Policy v" + version + ": Signatur ungueltig "
                                + "oder Schluessel nicht vertraut.");
                        continue;
                    }
                    b.ok("Policy v" + version + ": Inhalt und Signatur gueltig.");
                } else {
                    b.unbewiesen("Policy v" + version + ": unsigniert.");
                }
                policies.put(version, hash);
            }
        }

        // Schritt 6b — Spec-Fassungen, ab Schema 2.1. Wie bei den Policies: der Hash traegt
        // den Inhalt, die Signatur die Freigabe.
        /** "specId@vN" -> contentHash; unter denselben Schluesseln suchen die Bindungen der Runs. */
        private final Map<String, String> specFassungen = new TreeMap<>();
        /**
         * Filled with legacy seqs in step 2 and read in step 7, where such events are unproven
         * instead of missing.
         */
        private final Set<Long> legacySeqs = new TreeSet<>();

        /**
         * Works like step 6, except that a missing field is itself an error and the loop then runs
         * over an empty list.
         */
        private void schritt6bSpecFassungen(List<Object> fassungen, boolean feldFehlt) {
            if (feldFehlt) {
                b.fehler("Spec-Fassungen: Feld 'specVersionen' fehlt, obwohl Schema 2.1 "
                        + "es verlangt — der Export wurde veraendert oder unvollstaendig erzeugt.");
            }
            for (Object o : fassungen) {
                final Map<String, Object> f = objekt(o);
                final String specId = text(f, "specId");
                final long v = zahl(f, "version");
                // A blank spec ID or a version outside 1..Integer.MAX_VALUE is reported without a
                // name, because none can be formed.
                if (specId == null || specId.isBlank() || v < 1 || v > Integer.MAX_VALUE) {
                    b.fehler("Spec-Fassung ohne gueltige Spec-ID/Version im Export.");
                    continue;
                }
                final String name = "Spec " + specId + " v" + v;
                final String content = text(f, "content");
                final String hash = text(f, "contentHash");
                if (content == null || hash == null
                        || !sha256(content.getBytes(StandardCharsets.UTF_8)).equals(hash)) {
                    b.fehler(name + ": Inhalt passt nicht zum contentHash — veraendert.");
                    continue;
                }
                final String sig = text(f, "signature");
                if (sig != null && !sig.isBlank()) {
                    final PublicKey pk = schluessel(text(f, "keyId"));
                    if (pk == null || !signaturGueltig(pk, hash, sig)) {
                        b.fehler(name + ": Signatur ungueltig oder Schluessel nicht vertraut.");
                        continue;
                    }
                    // The release note is appended only when freigegebenVon is present. A missing
                    // freigegebenAm prints as "null".
                    final String freigabe = text(f, "freigegebenVon") == null ? ""
                            : " (freigegeben von " + text(f, "freigegebenVon")
                            + " am " + text(f, "freigegebenAm") + ")";
                    b.ok(name + ": Inhalt und Signatur gueltig" + freigabe + ".");
                } else {
                    b.unbewiesen(name + ": unsigniert.");
                }
                // The key has the form "specId@vN". A duplicate is reported and the later hash
                // replaces the earlier one.
                if (specFassungen.put(specId + "@v" + v, hash) != null) {
                    b.fehler(name + ": doppelt im Export.");
                }
            }
        }

        /**
         * Prueft eine Spec-Bindung aus dem Beleg gegen die geprueft im Export liegende Fassung.
         *
         * @return {@code true}, wenn die Bindung einen Fehler ergab
         */
        private boolean pruefeSpecBindung(String name, String detail) {
            // String.valueOf turns a null detail into "null", which cannot match. The pattern
            // expects "spec=ID;version=N;hash=H" with an ID of 1–64 characters from letters,
            // digits, '_', '.' and '-'.
            final Matcher m = SPEC_BINDUNG.matcher(String.valueOf(detail));
            if (!m.find()) {
                b.fehler(name + ": Spec-Bindung ohne Spec/Version/Hash im Beleg.");
                return true; // zaehlt mit als Fehler-Run
            }
            // For example, "spec=core;version=3;hash=…" gives the key "core@v3", the same form
            // step 6b stores.
            final String key = m.group(1) + "@v" + m.group(2);
            // In schema 2.0 exports no spec versions are present. The binding is then noted once
            // as INFO and does not mark the run as failed.
            if (schemaMinor < 1) {
                // Ein 2.0-Export kennt die Fassungen nicht — der Umstand gehoert einmal in den Bericht.
                if (!specHinweisGegeben) {
                    b.info("Spec-Bindungen (" + key + ", …) sind in Schema 2.0 nicht pruefbar "
                            + "— die Fassungen liegen erst ab Schema 2.1 im Export (SPEC-005).");
                    specHinweisGegeben = true;
                }
                return false;
            }
            final String vorliegend = specFassungen.get(key);
            if (vorliegend == null) {
                b.fehler(name + ": gebundene Spec-Fassung " + key
                        + " liegt nicht geprueft im Export vor.");
                return true;
            }
            // The hash in the evidence must equal the hash of the version checked in step 6b.
            if (!vorliegend.equals(m.group(3))) {
                b.fehler(name + ": gebundene Spec-Fassung " + key
                        + " hat im Export einen anderen Hash als im Beleg.");
                return true;
            }
            b.ok(name + ": gebundene Spec-Fassung " + key + " ist belegt.");
            return false;
        }

        /**
         * Schritt 7 — Runs gegen signierte Manifeste.
         */
        private void schritt7Runs(List<Object> runs, List<Object> manifesteRoh) {
            // Manifests are keyed by runId in export order. A duplicate is reported and the later
            // one replaces the earlier.
            final LinkedHashMap<String, Map<String, Object>> manifeste = new LinkedHashMap<>();
            for (Object o : manifesteRoh) {
                final Map<String, Object> m = objekt(o);
                if (manifeste.put(text(m, "runId"), m) != null) {
                    b.fehler("Run-Manifest fuer " + kurz(text(m, "runId")) + " ist doppelt vorhanden.");
                }
            }
            final TreeSet<String> gesehen = new TreeSet<>();
            for (Object o : runs) {
                final Map<String, Object> run = objekt(o);
                final String runId = text(run, "runId");
                // The name is built before the null check, so a missing runId prints as "?".
                final String name = "Run " + kurz(runId) + " (" + text(run, "titel") + ")";
                if (runId == null || !gesehen.add(runId)) {
                    b.fehler(name + ": fehlende oder doppelte Run-ID.");
                    continue;
                }
                final Map<String, Object> manifest = manifeste.get(runId);
                if (manifest == null) {
                    b.fehler(name + ": kein signiertes Run-Manifest — "
                            + "die Zuordnung der Ereignisse ist nicht belegt.");
                    continue;
                }
                // A non-integer or repeated seq throws Strukturfehler, which aborts the whole
                // pass, not just this run.
                final TreeSet<Long> manifestSeqs = new TreeSet<>();
                for (Object so : liste(pflicht(manifest, "seqs"))) {
                    if (!(so instanceof Long l) || !manifestSeqs.add(l)) {
                        throw new Strukturfehler("Run-Manifest " + kurz(runId) + " enthaelt ungueltige oder doppelte seq");
                    }
                }
                boolean fehlerImRun = false;
                boolean unsigniertImRun = false;
                // The manifest hash covers "runmanifest\n<runId>\n" plus the ascending seqs joined
                // by commas. For example, runId "r1" with seqs [7, 3] gives
                // "runmanifest\nr1\n3,7". Because the TreeSet sorts them, export order does not
                // matter.
                final String text = "runmanifest\n" + runId + "\n"
                        + String.join(",", manifestSeqs.stream().map(String::valueOf).toList());
                final String hash = sha256(text.getBytes(StandardCharsets.UTF_8));
                // The signature is only checked when the recomputed hash matches, because the
                // signature covers that hash.
                if (!hash.equals(text(manifest, "manifestHash"))) {
                    b.fehler(name + ": Run-Manifest passt nicht zu seinem Hash — veraendert.");
                    fehlerImRun = true;
                } else {
                    final String sig = text(manifest, "signature");
                    if (sig != null && !sig.isBlank()) {
                        final PublicKey pk = schluessel(text(manifest, "keyId"));
                        if (pk == null || !signaturGueltig(pk, hash, sig)) {
                            b.fehler(name + ": Signatur des Run-Manifests ungueltig "
                                    + "oder Schluessel nicht vertraut.");
                            fehlerImRun = true;
                        }
                    } else {
                        b.unbewiesen(name + ": Run-Manifest unsigniert "
                                + "— Zuordnung der Ereignisse nicht belegt.");
                        unsigniertImRun = true;
                    }
                }
                if (manifestSeqs.isEmpty()) {
                    b.fehler(name + ": das Manifest nennt keine Ereignisse "
                            + "— jeder Run hat mindestens seine Anlage.");
                    fehlerImRun = true;
                }
                // Was der Run behauptet, muss beides sein: im signierten Manifest UND in der Kette.
                final TreeSet<Long> gelistet = new TreeSet<>();
                // Each listed event is checked for duplicates. Where a full entry exists, its
                // aktion and detail must equal the entry's action and detail.
                for (Object eo : liste(pflicht(run, "ereignisse"))) {
                    final Map<String, Object> ereignis = objekt(eo);
                    final long seq = zahl(ereignis, "seq");
                    if (!gelistet.add(seq)) {
                        b.fehler(name + ": Ereignis seq=" + seq + " doppelt gelistet.");
                        fehlerImRun = true;
                    }
                    final Map<String, Object> beleg = eintraege.get(seq);
                    if (beleg != null
                            && (!Objects.equals(text(ereignis, "aktion"), text(beleg, "action"))
                            || !Objects.equals(text(ereignis, "detail"), text(beleg, "detail")))) {
                        b.fehler(name + ": Zusammenfassung zu seq=" + seq + " widerspricht dem Beleg.");
                        fehlerImRun = true;
                    }
                }
                // For example, with manifest {3, 7} and listed events {3, 9}, the report says 7 is
                // missing and 9 is not proven.
                if (!gelistet.equals(manifestSeqs)) {
                    final TreeSet<Long> fehlt = new TreeSet<>(manifestSeqs);
                    fehlt.removeAll(gelistet);
                    final TreeSet<Long> zuviel = new TreeSet<>(gelistet);
                    zuviel.removeAll(manifestSeqs);
                    b.fehler(name + ": Ereignisliste weicht vom signierten Manifest ab"
                            + (fehlt.isEmpty() ? "" : " — es fehlen seq " + fehlt)
                            + (zuviel.isEmpty() ? "" : " — nicht belegt: seq " + zuviel) + ".");
                    fehlerImRun = true;
                }
                final TreeSet<String> belegt = new TreeSet<>();
                // The loop walks the manifest's seqs, not the listed events, so the signed
                // manifest decides what is checked against the chain.
                for (long seq : manifestSeqs) {
                    if (legacySeqs.contains(seq)) {
                        // Vor der Attestierung gefuehrter Bestand: Zuordnung behauptet, Inhalt
                        // unbelegt — ehrlich benannt, ohne Fehler.
                        b.unbewiesen(name + ": Ereignis seq=" + seq + " stammt aus der Zeit vor "
                                + "der Attestierung.");
                        unsigniertImRun = true;
                        continue;
                    }
                    // A seq that is missing, belongs to a stellvertreter element, or has no hashes
                    // finds no full entry here.
                    final Map<String, Object> beleg = eintraege.get(seq);
                    if (beleg == null) {
                        b.fehler(name + ": Ereignis seq=" + seq + " liegt nicht als voller Eintrag "
                                + "vor (fehlt oder zum Stellvertreter gemacht).");
                        fehlerImRun = true;
                        continue;
                    }
                    // The entry must target exactly targetType "Run" with this runId.
                    if (!"Run".equals(text(beleg, "targetType")) || !runId.equals(text(beleg, "targetId"))) {
                        b.fehler(name + ": Eintrag seq=" + seq + " gehoert nicht zu diesem Run "
                                + "(Ziel " + text(beleg, "targetType") + ":"
                                + kurz(text(beleg, "targetId")) + ").");
                        fehlerImRun = true;
                        continue;
                    }
                    // A missing flag counts as unsigned, the same as false.
                    if (!Boolean.TRUE.equals(eintragSigniert.get(seq))) {
                        unsigniertImRun = true;
                    }
                    // Collects the distinct action names for the success line.
                    belegt.add(text(beleg, "action"));
                    if ("RUN_POLICY_ANGEWENDET".equals(text(beleg, "action"))) {
                        final Matcher m = POLICY.matcher(String.valueOf(text(beleg, "detail")));
                        if (!m.find()) {
                            b.fehler(name + ": angewandte Policy ohne Version/Hash im Beleg.");
                            fehlerImRun = true;
                        } else if (!m.group(2).equals(policies.get(Integer.parseInt(m.group(1))))) {
                            b.fehler(name + ": angewandte Policy v" + m.group(1)
                                    + " liegt nicht geprueft im Export vor oder hat einen anderen Hash.");
                            fehlerImRun = true;
                        } else {
                            b.ok(name + ": angewandte Policy v" + m.group(1) + " ist belegt.");
                        }
                    }
                    if ("RUN_SPEC_GEBUNDEN".equals(text(beleg, "action"))
                            && pruefeSpecBindung(name, text(beleg, "detail"))) {
                        fehlerImRun = true;
                    }
                }
                // Attestiert vollstaendig, enthaelt aber unsignierte Eintraege: Widerspruch.
                if (Boolean.TRUE.equals(run.get("vollstaendigAttestiert")) && unsigniertImRun) {
                    b.fehler(name + ": die Fabrik behauptet vollstaendige Attestierung, "
                            + "der Beleg enthaelt unsignierte Eintraege.");
                    fehlerImRun = true;
                }
                // The success line appears only when no check in this run failed. Unproven lines
                // may still stand beside it.
                if (!fehlerImRun) {
                    b.ok(name + ": " + manifestSeqs.size() + " Ereignisse laut signiertem Manifest belegt "
                            + belegt + ".");
                }
            }
            // A manifest whose runId matched no accepted run means the run was removed from the
            // export.
            for (String runId : manifeste.keySet()) {
                if (!gesehen.contains(runId)) {
                    b.fehler("Run-Manifest fuer " + kurz(runId)
                            + " ohne zugehoerigen Run im Export — Run entfernt.");
                }
            }
        }
    }

    /** Das Kanonische, mit dem der Kommitment-Hash gebildet wird; die Tenant-ID nur, wenn gesetzt. */
    static String kanonisch(Map<String, Object> e, long seq) {
        // Joins seq, actor, action, targetType, targetId, detail, occurredAtMillis and prevHash
        // with "\n", without a trailing newline. Absent text fields print as "null". The tenant is
        // added as a ninth line only when present. A missing occurredAtMillis aborts via
        // Strukturfehler.
        final String tenant = text(e, "tenantId");
        return seq + "\n" + text(e, "actor") + "\n" + text(e, "action") + "\n"
                + text(e, "targetType") + "\n" + text(e, "targetId") + "\n"
                + text(e, "detail") + "\n" + zahl(e, "occurredAtMillis") + "\n" + text(e, "prevHash")
                + (tenant == null ? "" : "\n" + tenant);
    }

    /** Ed25519 gegen den Hash als Nachricht; jede Ausnahme gilt als ungueltig. */
    static boolean signaturGueltig(PublicKey pk, String hash, String sigB64Url) {
        // The message is the UTF-8 bytes of the hex hash text, and the signature is base64url. Bad
        // base64, a null hash or a non-Ed25519 key all end in false.
        try {
            final Signature s = Signature.getInstance("Ed25519");
            s.initVerify(pk);
            s.update(hash.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getUrlDecoder().decode(sigB64Url));
        } catch (Exception e) {
            return false;
        }
    }

    /** X.509-PEM → DER. PEM ist Armor, kein Inhaltsformat. */
    static byte[] pemZuDer(String pem) {
        // Only the PUBLIC KEY armor lines and all whitespace are removed, then standard base64 is
        // decoded. Other labels leave text that fails decoding, which step 1 reports.
        if (pem == null) throw new IllegalArgumentException("kein PEM");
        final String rumpf = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        return Base64.getDecoder().decode(rumpf);
    }

    /** SHA-256, als Hex. */
    static String sha256(byte[] daten) {
        try {
            // HexFormat.of() yields 64 lowercase hex digits, the form every comparison in this
            // class expects.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(daten));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wraps a case that should not
            // occur.
            throw new IllegalStateException(e);
        }
    }

    /** Grossschreibung, Doppelpunkte und Whitespace fallen weg — dieselbe Groesse. */
    static String normalisiere(String s) {
        // For example, "AB:cd ef" becomes "abcdef". null becomes an empty string.
        return s == null ? "" : s.replace(":", "").replaceAll("\\s", "").toLowerCase(Locale.ROOT);
    }

    /**
     * A null set gives an empty set, which means nothing is anchored.
     */
    private static Set<String> normalisiere(Set<String> anker) {
        final TreeSet<String> out = new TreeSet<>();
        if (anker != null) {
            anker.forEach(a -> out.add(normalisiere(a)));
        }
        return out;
    }

    /**
     * Values longer than 12 characters are cut to 12 plus "…", and null prints as "?".
     */
    private static String kurz(String s) {
        return s == null ? "?" : (s.length() <= 12 ? s : s.substring(0, 12) + "…");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> objekt(Object o) {
        // The cast assumes string keys. A non-object value aborts the pass.
        if (o instanceof Map<?, ?> m) return (Map<String, Object>) m;
        throw new Strukturfehler("Objekt erwartet");
    }

    /** Pflichtfeld: fehlt es oder ist sein Wert {@code null}, ist der Export falsch aufgebaut. */
    private static Object pflicht(Map<String, Object> m, String feld) {
        // Both an absent key and an explicit null count as missing.
        if (m.containsKey(feld) && m.get(feld) != null) return m.get(feld);
        throw new Strukturfehler("Feld '" + feld + "' fehlt");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> liste(Object o) {
        // Any non-list value, including null, throws Strukturfehler.
        if (o instanceof List<?> l) return (List<Object>) l;
        throw new Strukturfehler("Liste erwartet");
    }

    /**
     * Absent or null gives null, so callers must handle null. Any non-text value aborts the pass.
     */
    private static String text(Map<String, Object> m, String feld) {
        final Object o = m.get(feld);
        if (o == null) return null;
        if (o instanceof String s) return s;
        throw new Strukturfehler("Feld '" + feld + "' ist kein Text");
    }

    /**
     * Only a Long is accepted, so an absent field, a null or a non-integer number all abort the
     * pass.
     */
    private static long zahl(Map<String, Object> m, String feld) {
        final Object o = m.get(feld);
        if (o instanceof Long l) return l;
        throw new Strukturfehler("Feld '" + feld + "' ist keine ganze Zahl");
    }
}
