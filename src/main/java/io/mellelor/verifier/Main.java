/*
 * Parses the command line into one export path, a sorted set of trusted fingerprints and a list of
 * known sequence/hash pairs, reads the file as UTF-8 and hands the text to Verifier.pruefe. Each
 * report line is printed to the output stream as level and text, and the report's exit code is
 * returned; main passes it to System.exit. A malformed argument or an unreadable file ends with a
 * single line on the error stream and exit code 3, and no report is produced.
 */
package io.mellelor.verifier;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Kommandozeile: {@code EXPORT.json [--schluessel FINGERABDRUCK]... [--bekannt SEQ=HASH]...}.
 */
public final class Main {

    /** Exit-Code ohne Bericht: falscher Aufruf oder unlesbare Datei. */
    static final int OHNE_BERICHT = 3;

    private static final String BENUTZUNG =
            "Aufruf: verifier EXPORT.json [--schluessel FINGERABDRUCK]... [--bekannt SEQ=HASH]...";

    private Main() {}

    public static void main(String[] args) {
        System.exit(starte(args, System.out, System.err));
    }

    /** Prueft wie {@link #main}, gibt aber den Exit-Code zurueck, statt die JVM zu beenden. */
    static int starte(String[] args, PrintStream aus, PrintStream fehler) {
        String datei = null;
        // The TreeSet drops duplicate fingerprints and keeps them sorted.
        final Set<String> fingerabdruecke = new TreeSet<>();
        final List<Verifier.Bekannt> bekannt = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (!arg.equals("--schluessel") && !arg.equals("--bekannt")) {
                // Only one positional argument is accepted; a second one is a usage error.
                if (datei != null) return benutzung(fehler);
                datei = arg;
                continue;
            }
            // Both options need a value, and the pre-increment consumes it, so an option given as
            // the last argument is a usage error.
            if (++i == args.length) return benutzung(fehler);
            if (arg.equals("--schluessel")) {
                fingerabdruecke.add(args[i]);
                continue;
            }
            // Splits at the first '=', so the hash part may itself contain '='; e.g. '2=ab' gives
            // seq 2 and hash 'ab', while '4' has no '=' and 'vier=ab' or '=ab' fail in parseLong.
            final int gleich = args[i].indexOf('=');
            if (gleich < 0) return benutzung(fehler);
            try {
                bekannt.add(new Verifier.Bekannt(Long.parseLong(args[i].substring(0, gleich)),
                        args[i].substring(gleich + 1)));
            } catch (NumberFormatException e) {
                return benutzung(fehler);
            }
        }
        if (datei == null) return benutzung(fehler);
        final String json;
        try {
            json = Files.readString(Path.of(datei), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            fehler.println("Datei nicht lesbar: " + datei + " (" + e.getClass().getSimpleName() + ")");
            return OHNE_BERICHT;
        }
        final Verifier.Bericht bericht = Verifier.pruefe(json, fingerabdruecke, bekannt);
        for (Verifier.Zeile z : bericht.zeilen()) {
            aus.println(z.stufe() + " " + z.text());
        }
        return bericht.exitCode();
    }

    private static int benutzung(PrintStream fehler) {
        fehler.println(BENUTZUNG);
        return OHNE_BERICHT;
    }
}
