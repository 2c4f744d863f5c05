package de.pelrerio.eclipse.jbossdeployer.jsr88.jboss4;

import java.lang.reflect.Method;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

import org.jboss.deployment.spi.factories.DeploymentFactoryImpl;

/**
 * Utility class for starting all deployer. 
 */
public class JSR88DeployerUtil
{
	public static DeploymentManager getDeploymentManager(String _strServer, String _strPort)
	{
        // Configure the JNDI client environment
        System.setProperty("java.naming.factory.initial","org.jnp.interfaces.NamingContextFactory");
        System.setProperty("java.naming.factory.url.pkgs","org.jboss.naming.client");
        // The hostname and port where the JNDI provider service is running.
        String strUrl = "jnp://" + _strServer + ":" + _strPort;
        System.setProperty("java.naming.provider.url", strUrl);

        // Ensure that the factory class is registered, if it offers a register method.
        boolean bolContainsRegister = false;
        Method[] methods = DeploymentFactoryImpl.class.getMethods();
        // register() is called at most once, and only if DeploymentFactoryImpl has a public method
        // named "register".
        for(int intMethod=0;intMethod<methods.length && !bolContainsRegister;intMethod++)
            if ("register".equals(methods[intMethod].getName()))
            {
                bolContainsRegister = true;
                DeploymentFactoryImpl.register();
            }
        
        DeploymentFactoryManager dfm = DeploymentFactoryManager.getInstance();
        DeploymentManager dm         = null;
        try {
            // Get an instance of the deployment manager
            dm = dfm.getDeploymentManager("http://org.jboss.deployment/jsr88",null,null );
        } catch(DeploymentManagerCreationException ex) {
        	// A creation failure is only printed, and null is returned. Callers treat null as a
        	// reason to stop.
        	System.err.println("Could not get DeploymentManager: " + ex.toString());
        }
        return dm;
	}

    /**Waits for the completion of a deployment.
     * @param status the status to poll
     * @throws InterruptedException
     */
    public static void waitForCompletion(DeploymentStatus status) throws InterruptedException
    {
        // Polls every 100 ms with no timeout. It returns on any state other than RUNNING,
        // including FAILED, and callers check the state themselves.
        while(StateType.RUNNING==status.getState())
            Thread.sleep(100); // 100 ms
    }
}
