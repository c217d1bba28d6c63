/*
 * Builds a private server home in a temp directory from conf/ and examples/celona, patches the
 * Celona orchestrator templates there, points server.dir at it and discovers the orchestrator with
 * its two sites. The tests then run in the given order and poll it under changed answers: the
 * first checks site state and events from the nested monitor, the second the pre-loaded rows and
 * cache that build per-site request paths. Answers and cache entries set by one test stay for the
 * next.
 */
package com.me.itom.ndm.conf.server;

import static com.me.itom.ndm.conf.HostOutput.run;
import static com.me.itom.ndm.conf.HostOutput.topo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.me.opmanager.wireless.api.CelonaAPIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Polling an orchestrator in a test-only server home (a copy of conf/ and the example API): its
 * sites are logical entities (celona-site.xml), its status monitor has a nested monitor whose rows
 * set the sites' state, its connected-UEs monitor takes pre-loaded data (a query and the
 * processor's cache), and each polled data goes in a request of its own (no grouped execution).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CelonaSitePollTest {

    /**
     * The two %s take the statuses of HQ and Warehouse, in that order.
     */
    private static final String SITES = "[{\"siteId\": \"site-1\", \"name\": \"HQ\", \"displayName\": \"HQ Site\", \"accessPoints\": 1, \"status\": \"%s\"},"
            + " {\"siteId\": \"site-2\", \"name\": \"Warehouse\", \"displayName\": \"Warehouse Site\", \"accessPoints\": 1, \"status\": \"%s\"}]";

    @TempDir
    static Path home;

    @BeforeAll
    static void installAndDiscover() throws Exception {
        // Read before server.dir is pointed at the copy below.
        Path repo = Paths.get(System.getProperty("server.dir"));
        copy(repo.resolve("conf"), home.resolve("conf"));
        copy(repo.resolve("examples").resolve("celona"), home.resolve("examples").resolve("celona"));
        Path templates = home.resolve("conf").resolve("OpManager").resolve("devicetemplate");
        // Both site templates come from resources beside this class and are added next to the
        // shipped device templates.
        for (String file : List.of("celona-site.xml", "dc-celona-site.xml")) {
            try (InputStream in = CelonaSitePollTest.class.getResourceAsStream(file)) {
                Files.copy(in, templates.resolve(file));
            }
        }
        // Registers the Celona Site type by inserting it just after the opening devices tag.
        edit(home.resolve("conf").resolve("OpManager").resolve("device-config.xml"), "<devices>",
                "<devices>\n        <device type=\"Celona Site\" template=\"celona-site.xml\"/>");
        // Four pairs: grouped API execution is dropped so each polled data gets its own request;
        // Celona Site becomes a child type; a siteList monitor with a nested siteState monitor fed
        // from its parent's data follows the dependent monitors; and the connected-UEs monitor
        // gains a NAME instance column plus two pre-loads, the sites below the orchestrator named
        // in the query and the cached apiVersion as version.
        edit(templates.resolve("celona-orchestrator.xml"), "enable-grouped-api-execution=\"true\"", "",
                "child-type=\"Celona Edge Express,Celona Access Points\"", "child-type=\"Celona Edge Express,Celona Access Points,Celona Site\"",
                "            </dependent-monitors>\n", "            </dependent-monitors>\n"
                + "            <monitor name=\"siteList\" pd-name=\"stat\"><dependent-monitors><dependent-monitor name=\"siteState\" data-from-parent=\"true\">"
                + "<monitor-ref name=\"siteStatus\" type=\"Celona Site\"/></dependent-monitor></dependent-monitors></monitor>\n",
                "<column name=\"val\" xml-name=\"connectedUEs\"/>", "<column name=\"val\" xml-name=\"connectedUEs\"/><column name=\"instance\" xml-name=\"NAME\"/>"
                + "<pre-loaddatas><pre-loaddata name=\"sites\" criteria=\"agent\" query=\"SELECT S.NAME FROM ManagedObject S JOIN ParentChildMapper P"
                + " ON P.CHILD_ID = S.MOID JOIN ManagedObject O ON O.MOID = P.PARENT_ID WHERE S.TYPE = 'Celona Site' AND O.NAME = ? ORDER BY S.NAME\"/>"
                + "<pre-loaddata name=\"api\" cache=\"true\" cache-name=\"apiVersion\" param-name=\"version\"/></pre-loaddatas>");
        // The connected-UEs path becomes per site: the version comes from the first cached row and
        // {NAME} from each sites row, e.g. /api/v1/sites/HQ/stats.json with version v1.
        edit(templates.resolve("dc-celona-orchestrator.xml"), "<monitor name=\"connectedUEs\" path=\"/api/v1/stats.json\"/>",
                "<monitor name=\"siteList\" path=\"/api/v1/sites.json\"/>\n    <monitor name=\"connectedUEs\" "
                + "path=\"/api/{preLoadDataProps.api.ROW_0.version}/sites/{NAME}/stats.json\" foreach=\"preLoadDataProps.sites\"/>");
        // Set only after all edits, before the host starts, so it reads the patched copy.
        System.setProperty("server.dir", home.toString());
        CelonaApi.start();
        // Both sites start online, with 30 and 12 UEs on their per-site paths.
        CelonaApi.answer("/api/v1/sites.json", String.format(SITES, "online", "online"));
        CelonaApi.answer("/api/v1/sites/HQ/stats.json", "{\"connectedUEs\": 30}");
        CelonaApi.answer("/api/v1/sites/Warehouse/stats.json", "{\"connectedUEs\": 12}");
        String out = run("discover \"Celona Orchestrator\" 127.0.0.1 celona");
        // Discovery must list both sites as children.
        assertTrue(out.contains("  child: HQ (moid ") && out.contains("  child: Warehouse (moid "), out);
    }

    @AfterAll
    static void stop() {
        CelonaApi.stop();
    }

    /** The nested monitor runs only after its parent's answer is processed, and a site raises an event only when its state changes. */
    @Test
    @Order(1)
    void nestedMonitorSetsTheSitesStateAndAChangeRaisesAnEvent() {
        // Warehouse goes offline while HQ stays online.
        CelonaApi.answer("/api/v1/sites.json", String.format(SITES, "online", "offline"));
        String out = run("poll celona-orchestrator");
        // Only the changed site raises an event, at severity 1, and Warehouse's state becomes 2.
        assertTrue(out.contains("\nevent: Warehouse, severity 1, Celona Site Warehouse Site has lost connectivity\n"), out);
        assertFalse(out.contains("event: HQ"), out);
        assertEquals(2, topo().getByName("Warehouse").getState());

        CelonaApi.answer("/api/v1/sites.json", String.format(SITES, "online", "online"));
        // With Warehouse back online and health answering '{', the poll must raise no event while
        // Warehouse's status reads 1.
        CelonaApi.answer("/api/v1/health.json", "{");
        try {
            assertFalse(run("poll celona-orchestrator").contains("event:"));
            assertEquals(1, topo().getByName("Warehouse").getStatus());
        } finally {
            // Restores the health example file even when the asserts fail.
            CelonaApi.answer("/api/v1/health.json", null);
        }
        // With health answering normally, the recovery event arrives at severity 5.
        assertTrue(run("poll celona-orchestrator").contains("\nevent: Warehouse, severity 5, Celona Site Warehouse Site is connected\n"));
    }

    /** The query's rows (the sites below the polled orchestrator) and the cached API version make the requests. */
    @Test
    @Order(2)
    void preLoadedRowsAndTheProcessorsCacheShapeTheRequests() {
        // Without a cached apiVersion the poll reports the connected-UEs monitor as failed.
        String uncached = run("poll celona-orchestrator");
        assertTrue(uncached.contains("\nCelona-ConnectedUEs: failed: Problem in collecting data from this entity\n"), uncached);
        // Caches apiVersion v1 for the orchestrator, the value the pre-load reads as version.
        CelonaAPIUtil.getInstance().putDatacollectionCacheProps("celona-orchestrator", Map.of("apiVersion", "v1"));
        String out = run("poll celona-orchestrator");
        // One value per sites row, keyed by the NAME instance column.
        assertTrue(out.contains("\nCelona-ConnectedUEs = {HQ=30.0, Warehouse=12.0}\n"), out);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each directory exists before
            // files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    /** Replaces each old text (which must be there) with the new one that follows it. */
    private static void edit(Path file, String... oldAndNew) throws IOException {
        String text = Files.readString(file);
        // Arguments come in old/new pairs.
        for (int i = 0; i < oldAndNew.length; i += 2) {
            // A missing old text fails setup instead of leaving the template unpatched.
            assertTrue(text.contains(oldAndNew[i]), file + " has no " + oldAndNew[i]);
            // Every occurrence is replaced, not only the first.
            text = text.replace(oldAndNew[i], oldAndNew[i + 1]);
        }
        Files.writeString(file, text);
    }
}
