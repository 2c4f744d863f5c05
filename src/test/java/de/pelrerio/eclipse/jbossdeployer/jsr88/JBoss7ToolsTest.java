/*
 * Runs the jboss7 deployer and undeployer as separate processes against a WildFly server. The
 * server is started once for the class with a native management interface on port 9999 bound to
 * 127.0.0.1. The tests check what the tools print, which modules the server lists and whether the
 * deployed web archive answers over HTTP. As in the JBoss 4 tests, the first ordered test deploys
 * three archives and the second removes one, so they must run in that order. The remaining tests
 * use a broken archive, a bad port or an in-process status.
 */
package de.pelrerio.eclipse.jbossdeployer.jsr88;

import static de.pelrerio.eclipse.jbossdeployer.jsr88.Tools.assertPrinted;
import static de.pelrerio.eclipse.jbossdeployer.jsr88.Tools.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.TargetModuleID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import de.pelrerio.eclipse.jbossdeployer.jsr88.jboss7.JSR88DeployerUtil;

/** The jboss7 tools against WildFly, unpacked by the build, with a native management port on 127.0.0.1:9999. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JBoss7ToolsTest
{
    /**
     * One directory for the whole class, holding the archives and the server log.
     */
    @TempDir
    static File dir;
    static Process server;
    static File war;
    static File ejb;
    static File myWeb;
    // The client deploys its copy in java.io.tmpdir, and a .war's context root is that copy's path.
    static String webUrl = "http://127.0.0.1:8080/file:" + new File(System.getProperty("java.io.tmpdir"), "web").getAbsolutePath() + "/";

    @BeforeAll
    static void startWildFly() throws Exception
    {
        // The wildfly.home system property must point at the unpacked server; otherwise the File
        // constructor gets null.
        File home = new File(System.getProperty("wildfly.home"));
        Path config = home.toPath().resolve("standalone/configuration/standalone.xml");
        String xml = Files.readString(config);
        // Adds the native interface and its socket binding on port 9999 to the configuration in
        // place. The contains check keeps a later run from adding them twice. If either target
        // string is absent from the file, that replace changes nothing.
        if (!xml.contains("management-native"))
            Files.writeString(config, xml.replace("</management-interfaces>",
                    "<native-interface sasl-authentication-factory=\"management-sasl-authentication\"><socket-binding native=\"management-native\"/></native-interface></management-interfaces>")
                    .replace("<socket-binding name=\"management-http\"",
                    "<socket-binding name=\"management-native\" interface=\"management\" port=\"9999\"/><socket-binding name=\"management-http\""));
        // A read-only configuration keeps no deployment from one run to the next.
        server = Tools.start(home, new File(dir, "server.log"), "WFLYSRV0025", "bash", "bin/standalone.sh",
                "-b", "127.0.0.1", "-bmanagement", "127.0.0.1", "--read-only-server-config=standalone.xml");
        // index.html gives the context root content to serve, so a request there answers 200 while
        // the WAR is deployed.
        war = Tools.archive(dir, "web.war", "WEB-INF/web.xml", "<web-app/>", "index.html", "hello");
        ejb = Tools.archive(dir, "ejb.jar", "META-INF/ejb-jar.xml", "<ejb-jar/>");
        // myweb.war ends with the same name as web.war, which the undeploy test relies on.
        myWeb = Tools.archive(dir, "myweb.war", "WEB-INF/web.xml", "<web-app/>");
    }

    @AfterAll
    static void stopWildFly() throws Exception
    {
        Tools.stop(server);
    }

    /**
     * Uses getAvailableModules, which does not filter on a running flag.
     */
    static TargetModuleID[] available(ModuleType type) throws Exception
    {
        DeploymentManager manager = JSR88DeployerUtil.getDeploymentManager("127.0.0.1", "9999");
        return manager.getAvailableModules(type, manager.getTargets());
    }

    /**
     * Opens a GET on the WAR's context root and returns only the status code.
     */
    static int webStatus() throws Exception
    {
        return ((HttpURLConnection) new URL(webUrl).openConnection()).getResponseCode();
    }

    @Test
    @Order(1)
    void deployerDistributesAndStartsEachArchive() throws Exception
    {
        // The same deployment order as in the JBoss 4 test; here each printed module ID begins
        // with the JSR-88 target URL.
        for (File archive : new File[] {myWeb, war, ejb})
            assertPrinted(run("jboss7.JSR88Deployer", archive.getPath(), "127.0.0.1", "9999"),
                    "Deployed file. ModuleIDs: \n\t[target=http://org.jboss.as.ee.deployment/jsr88?", archive.getName() + "]");
        // 200 shows that the WAR was started as well as distributed.
        assertEquals(200, webStatus());
        assertTrue(available(ModuleType.EJB)[0].getModuleID().endsWith("/ejb.jar"));
    }

    @Test
    @Order(2)
    void undeployerStopsAndUndeploysTheModuleOfThatName() throws Exception
    {
        // Depends on the three deployments made by the first test.
        assertPrinted(run("jboss7.JSR88Undeployer", war.getPath(), "127.0.0.1", "9999"), "Module with ID '", "/web.war]' undeployed");
        // 404 means the context root is gone once web.war is undeployed.
        assertEquals(404, webStatus());
        // myweb.war, listed first, ends with the same name and stays.
        assertTrue(available(ModuleType.WAR)[0].getModuleID().endsWith("/myweb.war"));
        // The EJB module is untouched by undeploying a WAR.
        assertTrue(available(ModuleType.EJB)[0].getModuleID().endsWith("/ejb.jar"));
        // A second undeploy of the same archive finds no module.
        assertPrinted(run("jboss7.JSR88Undeployer", war.getPath(), "127.0.0.1", "9999"), "File web.war not deployed");
        // notes.txt is never written, so the message comes from the file name alone.
        assertPrinted(run("jboss7.JSR88Undeployer", new File(dir, "notes.txt").getPath(), "127.0.0.1", "9999"),
                "Unknown extension of file: notes.txt");
    }

    @Test
    void deployerReportsAFailedDistribution() throws Exception
    {
        // The web.xml is cut off before its closing bracket, so the server rejects the deployment.
        File broken = Tools.archive(dir, "broken.war", "WEB-INF/web.xml", "<web-app");
        String output = run("jboss7.JSR88Deployer", broken.getPath(), "127.0.0.1", "9999");
        assertPrinted(output, "Deployment failed, see server log.");
        assertFalse(output.contains("Deployed file"), output);
    }

    @Test
    void managerAndWait() throws Exception
    {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // getDeploymentManager reports its failure on System.err, so that stream is captured for
        // the check below.
        System.setErr(new PrintStream(printed, true));
        try {
            // A port that is not a number makes the lookup fail, and the method returns null
            // instead of throwing.
            assertNull(JSR88DeployerUtil.getDeploymentManager("127.0.0.1", "no port"));
        } finally {
            // Restoring in finally keeps later output on the console even if the assertion fails.
            System.setErr(err);
        }
        assertPrinted(printed.toString(), "Could not get DeploymentManager: ");

        AtomicInteger reads = new AtomicInteger();
        // The status returns RUNNING for its first two calls and COMPLETED after that, so three
        // reads means two polls while running and one that ends the wait.
        JSR88DeployerUtil.waitForCompletion(Tools.runningFor(2, reads));
        assertEquals(3, reads.get());
    }
}
