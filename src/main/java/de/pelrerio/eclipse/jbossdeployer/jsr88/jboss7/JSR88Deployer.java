package de.pelrerio.eclipse.jbossdeployer.jsr88.jboss7;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;

import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

import org.jboss.as.ee.deployment.spi.DeploymentMetaData;
import org.jboss.as.ee.deployment.spi.JarUtils;

/**
 * Command-line tool that distributes an archive to every target of a JSR-88 deployment manager,
 * then starts the resulting modules.
 */
public class JSR88Deployer {

	/**
	 * @param args Arguments
	 */
	public static void main(String[] args) {

		try {
			// Expected arguments are the archive path, the server host and the server port. The
			// port becomes serverPort in the manager URI.
			if (args.length != 3) {
				throw new IllegalArgumentException("Three arguments must be specified instead of " + args.length + ": url serverAddress jndiPort");
			}

			String strUrl = args[0];
			File fileDeploy = new File(strUrl);
			System.out.println("Deploying file '" + strUrl + "'");
			
			DeploymentManager dm = JSR88DeployerUtil.getDeploymentManager(args[1], args[2]);
			if (dm == null) {
				return;
			}
			
			// For a bare file name getParent() is null, and new File(null, name) then resolves the
			// name against the working directory.
			ProgressObject po = jsr88Deployment(fileDeploy.getParent(), fileDeploy.getName(), dm);
			// Null means distribute or start failed, and the reason was already printed.
			if (po != null) {
				System.out.println("Deployed file. ModuleIDs: ");
			    TargetModuleID[] modules = po.getResultTargetModuleIDs();
			    for(int intIndexModule = 0; intIndexModule < modules.length; intIndexModule++) {
			    	System.out.println("\t" + modules[intIndexModule].toString());
			    }
				
			}
	    } catch(Exception ex) {
	        System.out.println("Exception caught!");
	        ex.printStackTrace();
	    } finally {
	        // The client's remoting threads are not daemon threads and are never closed.
	        System.exit(0);
	    }

	}

	/**
	 * Returns the start progress, or null if distribution or start ends FAILED.
	 */
	private static ProgressObject jsr88Deployment(String strPath, String module, DeploymentManager manager) throws Exception {
		// Gets the available targets
		Target[] targets = manager.getTargets();

		// Creates the deployment plan for the module
		File deploymentPlan = createDeploymentPlan(module);
		
		File moduleArchive = new File(strPath, module);
		ProgressObject progress = manager.distribute(targets, moduleArchive, deploymentPlan);
		DeploymentStatus status = progress.getDeploymentStatus();
		
		// Wait until DEPLOYMENT operation is completed
		JSR88DeployerUtil.waitForCompletion(status);

		if (status.getState() == StateType.FAILED) {
			System.out.println("Deployment failed, see server log.");
			return null;
		}

		// Gets the IDs of the distributed modules
		TargetModuleID[] moduleIDs = progress.getResultTargetModuleIDs();
		
		// Start targets
		progress = manager.start(moduleIDs);
		// Must be read from the new progress object. The distribute status would keep reporting
		// its own final state.
		status = progress.getDeploymentStatus();

		// Wait until START operation is completed
		JSR88DeployerUtil.waitForCompletion(status);

		// Check if the target has been started or not
		if (status.getState() == StateType.FAILED) {
			System.err.println("Start of application failed, see server log.");
			return null;
		}

		return progress;

	}

	/**
	 * Builds a temporary zip holding one deployment-plan.xml entry that names the archive. The
	 * file is deleted when the JVM exits.
	 */
	private static File createDeploymentPlan(String deploymentFile) throws Exception {
		final File deploymentPlan = File.createTempFile("deploymentplan", ".zip");
		deploymentPlan.deleteOnExit();

		// Now we write it to a deployment plan
		final JarOutputStream jos = new JarOutputStream(new FileOutputStream(deploymentPlan));

		// Create the DeploymentInfo
		final DeploymentMetaData metaData = new DeploymentMetaData(deploymentFile);

		// Serialize the info
		String metaStr = metaData.toXMLString();

		// Write the deployment plan with the meta data
		JarUtils.addJarEntry(jos, "deployment-plan.xml", new ByteArrayInputStream(metaStr.getBytes()));
		jos.flush();
		// Closing writes the zip's central directory, so it must happen before the plan is handed
		// to distribute.
		jos.close();

		return deploymentPlan;
	}

}
