/*
 * Builds a JSR-88 deployment manager for a given host and port, and waits on deployment statuses
 * by polling. The deployer and undeployer get a manager first, then pass each status from
 * distribute, start, stop or undeploy to waitForCompletion before reading its final state.
 */
package de.pelrerio.eclipse.jbossdeployer.jsr88.jboss7;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.shared.factories.DeploymentFactoryManager;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.exceptions.DeploymentManagerCreationException;
import javax.enterprise.deploy.spi.status.DeploymentStatus;

import org.jboss.as.ee.deployment.spi.factories.DeploymentFactoryImpl;

public class JSR88DeployerUtil {
	
	public static DeploymentManager getDeploymentManager(String _strServer, String _strPort) {
		// Register the JSR88 provider
		DeploymentFactoryImpl.register();
		final DeploymentFactoryManager dfm = DeploymentFactoryManager.getInstance();

		// Get the JSR88 deployment manager
		DeploymentManager dm = null;
		try {
			// Host and port are inserted as given into the query of the URI that selects the AS7
			// target.
			String sURL = "http://org.jboss.as.ee.deployment/jsr88?targetType=as7&serverHost=" + _strServer + "&serverPort=" + _strPort;
			dm = dfm.getDeploymentManager(sURL, null, null);
		} catch (final DeploymentManagerCreationException e) {
			// On failure the manager stays null, and both main methods then exit without
			// deploying.
			System.err.println("Could not get DeploymentManager: " + e.toString());
		}
		return dm;
	}

	public static void waitForCompletion(DeploymentStatus status) throws InterruptedException {
        // Checks every 100 ms and returns on any state other than RUNNING, with no time limit.
        while (StateType.RUNNING == status.getState()) {
            Thread.sleep(100);
        }
	}

}
