/*
 * Stand-in for a JBoss 4 server, not JBoss itself: it lets the jboss4 tools run on this machine.
 * It starts a JNP naming server on 127.0.0.1, binds an RMI adaptor to a local MBeanServer at
 * jmx/invoker/RMIAdaptor, and registers there the JSR-88 deployment MBean that the client calls.
 * That MBean keeps real state: it copies each distributed archive into the deploy directory and
 * records the module with its running flag; nothing deployed is run.
 */
package jboss4stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.Remote;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jboss.deployment.spi.SerializableTargetModuleID;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

/**
 * Starts as: java -cp "target/classes:target/lib/*" jboss4stub.JBoss4Server port deployDir
 */
public class JBoss4Server implements JBoss4ServerMBean
{
    /** The MBeanServerConnection bound in JNDI; invoke is declared again so that RMI takes it as remote. */
    public interface RMIAdaptor extends Remote, MBeanServerConnection
    {
        Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException;
    }

    private final File deployDir;
    private final Map<String, SerializableTargetModuleID> modules = new LinkedHashMap<>();

    public JBoss4Server(File deployDir)
    {
        this.deployDir = deployDir;
    }

    public static void main(String[] args) throws Exception
    {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        File deployDir = new File(args[1]);
        deployDir.mkdirs();
        MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
        mbeanServer.registerMBean(new JBoss4Server(deployDir),
                new ObjectName("jboss.management.local:type=JSR88DeploymentManager,name=DefaultManager"));

        RMIServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        NamingBeanImpl namingBean = new NamingBeanImpl();
        namingBean.start();
        Main naming = new Main();
        naming.setNamingInfo(namingBean);
        naming.setRmiBindAddress("127.0.0.1");
        naming.setBindAddress("127.0.0.1");
        naming.setPort(Integer.parseInt(args[0]));
        naming.start();

        Remote adaptor = (Remote) Proxy.newProxyInstance(RMIAdaptor.class.getClassLoader(), new Class<?>[] {RMIAdaptor.class},
                (proxy, method, params) -> {
                    try {
                        return MBeanServerConnection.class.getMethod(method.getName(), method.getParameterTypes()).invoke(mbeanServer, params);
                    } catch (InvocationTargetException ex) {
                        throw ex.getCause();
                    }
                });
        Context invoker = new InitialContext().createSubcontext("jmx").createSubcontext("invoker");
        invoker.bind("RMIAdaptor", UnicastRemoteObject.exportObject(adaptor, 0, null, loopback));
        System.out.println("JBoss 4 stand-in started on 127.0.0.1:" + args[0] + ", deploy directory " + deployDir);
    }

    /** The module ID is the URL of the client's temporary copy, which the client deletes after this call. */
    public synchronized void deploy(SerializableTargetModuleID module) throws IOException
    {
        try (InputStream in = new URL(module.getModuleID()).openStream()) {
            Files.copy(in, file(module.getModuleID()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        module.setRunning(false);
        modules.put(module.getModuleID(), module);
    }

    public synchronized void start(String moduleID)
    {
        module(moduleID).setRunning(true);
    }

    public synchronized void stop(String moduleID)
    {
        module(moduleID).setRunning(false);
    }

    public synchronized void undeploy(String moduleID) throws IOException
    {
        module(moduleID);
        Files.delete(file(moduleID).toPath());
        modules.remove(moduleID);
    }

    /** The module type is ModuleType.getValue(): EAR 0, EJB 1, CAR 2, RAR 3, WAR 4. */
    public synchronized SerializableTargetModuleID[] getAvailableModules(int moduleType)
    {
        return modules.values().stream().filter(m -> m.getModuleType() == moduleType).toArray(SerializableTargetModuleID[]::new);
    }

    private SerializableTargetModuleID module(String moduleID)
    {
        SerializableTargetModuleID module = modules.get(moduleID);
        if (module == null)
            throw new IllegalArgumentException("Module not deployed: " + moduleID);
        return module;
    }

    private File file(String moduleID)
    {
        return new File(deployDir, new File(moduleID).getName());
    }
}
