/*
 * Integration tests for exportH2Tables.main. Before each test a fresh H2 TCP server is started,
 * its odc database is filled from stubs/odc.sql, a parameter file pointing jdbcURL at it is
 * written, and the output directory is emptied. Each test then reads the exported files back into
 * a name-sorted map and checks them.
 */
package org.fennetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class exportH2TablesTest {
    /**
     * Fixed locations shared across runs; setup overwrites the parameter file and empties the
     * output directory.
     */
    private static final File PARAM = new File("/home/site/wwwroot/vwigz-java/exportH2/param/export.par");
    private static final File OUT = new File("/home/site/wwwroot/vwigz-java/exportH2/out");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private String url;

    @Before
    public void startDatabase() throws Exception {
        // Port 0 lets the OS pick a free port, read back below, and -ifNotExists lets the URL
        // create odc inside the temporary folder.
        server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir",
                folder.getRoot().getPath()).start();
        url = "jdbc:h2:tcp://localhost:" + server.getPort() + "/odc";
        // The false flag makes any script error fail setup instead of continuing.
        RunScript.execute(url, "dcuser", "<DB_PASSWORD>", "stubs/odc.sql", StandardCharsets.UTF_8, false);
        PARAM.getParentFile().mkdirs();
        Files.writeString(PARAM.toPath(), "jdbcURL=" + url + "\n");
        // listFiles returns null when the directory does not exist yet, so nothing is deleted
        // then.
        File[] old = OUT.listFiles();
        if (old != null) for (File f : old) f.delete();
    }

    @After
    public void stopDatabase() {
        server.stop();
    }

    /** Returns the exported files' contents by file name. */
    private static Map<String, String> exported() throws Exception {
        Map<String, String> files = new TreeMap<>();
        String[] names = OUT.list();
        // A missing output directory yields an empty map.
        for (String name : names == null ? new String[0] : names)
            files.put(name, Files.readString(new File(OUT, name).toPath()));
        return files;
    }

    @Test
    public void exportsSevenTablesWithOnePostfix() throws Exception {
        exportH2Tables.main(new String[0]);
        Map<String, String> files = exported();

        assertEquals(7, files.size());
        // Any file name works here, since every expected lookup below reuses this postfix; a file
        // with another postfix would fail its lookup.
        String name = files.keySet().iterator().next();
        String postfix = name.substring(name.indexOf('.'));
        assertTrue(postfix, postfix.matches("\\.D\\d{8}T\\d{6}"));
        // Rows are semicolon-separated with an upper-case column header and a newline after every
        // line.
        assertEquals("ID;CPEENTRYID;VULNERABILITYID\n1;1;1\n2;2;1\n", files.get("software" + postfix));
        assertEquals("ID;VENDOR;PRODUCT\n1;apache;commons-text\n2;müller;tool\n", files.get("cpeEntry" + postfix));
        assertEquals("ID;VULNERABILITYID;URL\n1;1;https://example.org/advisory/1\n", files.get("reference" + postfix));
        assertEquals("ID;VAL\nversion;5.1\n", files.get("properties" + postfix));
        assertEquals("CWE;NAME\nCWE-79;Cross-site Scripting\n", files.get("cweEntry" + postfix));
        assertEquals("VENDOR;PRODUCT;ECOSYSTEM\napache;commons-text;java\n", files.get("cpeEcosystemCache" + postfix));
        assertEquals("ID;CVE;DESCRIPTION\n1;CVE-2022-42889;Remote code execution\n", files.get("vulnerability" + postfix));
    }

    @Test
    public void missingTableStopsTheExportThere() throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "dcuser", "<DB_PASSWORD>")) {
            conn.createStatement().execute("DROP TABLE properties");
        }

        assertThrows(SQLException.class, () -> exportH2Tables.main(new String[0]));
        Map<String, String> files = exported();

        // Names lose their postfix and come out alphabetically from the TreeMap, so this checks
        // only which tables were written before the failure, not their order.
        assertEquals("[cpeEntry, reference, software]",
                files.keySet().stream().map(n -> n.substring(0, n.indexOf('.'))).toList().toString());
    }
}
