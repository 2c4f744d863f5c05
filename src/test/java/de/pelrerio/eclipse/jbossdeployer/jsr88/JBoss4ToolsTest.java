/*
 * Runs the jboss4 deployer and undeployer as separate processes against a stub JBoss 4 server. The
 * server is started once for the class on a free loopback port. The tests check what the tools
 * print, what the server reports as running and which files land in its deploy directory. The two
 * ordered tests share state: the first deploys three archives and the second undeploys one of
 * them. The tests without @Order need nothing deployed, and the order-annotation orderer runs them
 * after the ordered ones.
 */
package de.pelrerio.eclipse.jbossdeployer.jsr88;

import static de.pelrerio.eclipse.jbossdeployer.jsr88.Tools.assertPrinted;
import static de.pelrerio.eclipse.jbossdeployer.jsr88.Tools.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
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

import de.pelrerio.eclipse.jbossdeployer.jsr88.jboss4.JSR88DeployerUtil;

/** The jboss4 tools against the JBoss 4 stand-in in stubs/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JBoss4ToolsTest
{
    /**
     * One directory for the whole class, holding the archives, the server log and the deploy
     * directory.
     */
    @TempDir
    static File dir;
    static File deployDir;
    static String port;
    static Process server;
    static File war;
    static File ejb;
    static File myWeb;

    @BeforeAll
    static void startStandIn() throws Exception
    {
        // Kept as a string because it is passed both as a process argument and to
        // getDeploymentManager.
        port = freePort();
        deployDir = new File(dir, "deploy");
        // Runs from the project directory so the relative CLASSPATH resolves, and returns only
        // once the server's log shows its started line.
        server = Tools.start(new File("."), new File(dir, "server.log"), "stand-in started",
                Tools.JAVA, "-cp", Tools.CLASSPATH, "jboss4stub.JBoss4Server", port, deployDir.getPath());
        war = Tools.archive(dir, "web.war", "WEB-INF/web.xml", "<web-app/>");
        ejb = Tools.archive(dir, "ejb.jar", "META-INF/ejb-jar.xml", "<ejb-jar/>");
        // myweb.war ends with the same name as web.war, which the undeploy test relies on.
        myWeb = Tools.archive(dir, "myweb.war", "WEB-INF/web.xml", "<web-app/>");
    }

    @AfterAll
    static void stopStandIn() throws Exception
    {
        Tools.stop(server);
    }

    /**
     * Binds an ephemeral loopback port, reads its number and closes the socket on return, so the
     * port is free again for the caller.
     */
    static String freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return String.valueOf(socket.getLocalPort());
        }
    }

    /**
     * Asks a fresh DeploymentManager for the modules of that type whose running flag is set,
     * across all targets.
     */
    static TargetModuleID[] running(ModuleType type) throws Exception
    {
        DeploymentManager manager = JSR88DeployerUtil.getDeploymentManager("127.0.0.1", port);
        return manager.getRunningModules(type, manager.getTargets());
    }

    @Test
    @Order(1)
    void deployerDistributesAndStartsEachArchive() throws Exception
    {
        // myweb.war goes first, so the server's insertion-ordered map lists it before web.war. The
        // module ID printed is a file: URL ending with the archive's name.
        for (File archive : new File[] {myWeb, war, ejb})
            assertPrinted(run("jboss4.JSR88Deployer", archive.getPath(), "127.0.0.1", port),
                    "Deployed file. ModuleIDs: \n\t[host=127.0.0.1,parent=null,id=file:", archive.getName() + "]");
        // Index 1 is web.war, because myweb.war was deployed before it.
        assertTrue(running(ModuleType.WAR)[1].getModuleID().endsWith("/web.war"));
        assertTrue(running(ModuleType.EJB)[0].getModuleID().endsWith("/ejb.jar"));
        // The server copies each archive into the deploy directory under its file name.
        assertTrue(new File(deployDir, "web.war").isFile() && new File(deployDir, "ejb.jar").isFile());
    }

    @Test
    @Order(2)
    void undeployerStopsAndUndeploysTheModuleOfThatName() throws Exception
    {
        // Depends on the three deployments made by the first test.
        assertPrinted(run("jboss4.JSR88Undeployer", war.getPath(), "127.0.0.1", port), "Module with ID '", "/web.war]' undeployed");
        // myweb.war, listed first, ends with the same name and stays.
        assertTrue(running(ModuleType.WAR)[0].getModuleID().endsWith("/myweb.war"));
        // The EJB module is untouched by undeploying a WAR.
        assertEquals(1, running(ModuleType.EJB).length);
        assertFalse(new File(deployDir, "web.war").exists());
        // A second undeploy of the same archive finds no module.
        assertPrinted(run("jboss4.JSR88Undeployer", war.getPath(), "127.0.0.1", port), "File web.war not deployed");
        // notes.txt is never written, so the message comes from the file name alone.
        assertPrinted(run("jboss4.JSR88Undeployer", new File(dir, "notes.txt").getPath(), "127.0.0.1", port),
                "Unknown extension of file: notes.txt");
    }

    @Test
    void deployerReportsAFailedDistribution() throws Exception
    {
        // Nothing listens on a second fresh port, so distribution fails. The check below shows
        // that the tool then stops without trying to start the module.
        String output = run("jboss4.JSR88Deployer", war.getPath(), "127.0.0.1", freePort());
        assertPrinted(output, "Deployment failed, see server log.");
        assertFalse(output.contains("Start of application failed"), output);
    }

    @Test
    void everyToolRejectsAWrongArgumentCount() throws Exception
    {
        // The jboss7 tools are covered here too; each gets one argument instead of three.
        for (String tool : new String[] {"jboss4.JSR88Deployer", "jboss4.JSR88Undeployer", "jboss7.JSR88Deployer", "jboss7.JSR88Undeployer"})
            assertPrinted(run(tool, "app.war"), "java.lang.IllegalArgumentException: Three arguments must be specified instead of 1");
    }

    @Test
    void waitForCompletionReturnsOnceTheStateLeavesRunning() throws Exception
    {
        AtomicInteger reads = new AtomicInteger();
        // The status returns RUNNING for its first two calls and COMPLETED after that. Each call
        // counts as a read, so three reads means waitForCompletion polled twice while running and
        // stopped at the first other state.
        JSR88DeployerUtil.waitForCompletion(Tools.runningFor(2, reads));
        assertEquals(3, reads.get());
    }
}
