package de.pelrerio.eclipse.jbossdeployer.jsr88.jboss7;

import java.io.File;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

/**
 * Command-line tool that finds a deployed module by its archive file name, then stops and
 * undeploys it.
 */
public class JSR88Undeployer {

	

	/**
	 * @param args Argumente
	 */
	public static void main(String[] args) {
		try {
			if (args.length != 3) {
				throw new IllegalArgumentException("Three arguments must be specified instead of " + args.length + ": url serverAddress jndiPort");
			}

			String strUrl = args[0];
			File fileDeploy = new File(strUrl);
			System.out.println("Undeploying file '" + strUrl + "'");
			
			DeploymentManager dm = JSR88DeployerUtil.getDeploymentManager(args[1], args[2]);
			if (dm == null) {
				return;
			}
			
	        Target[] targets = dm.getTargets();
	        String strFileName = fileDeploy.getName();
	        ModuleType moduleType = null;
	        // The module type comes from the extension, compared case-insensitively: .ear is EAR,
	        // .jar is EJB, .war is WAR.
	        if (strFileName.toLowerCase().endsWith(".ear")) {
	        	moduleType = ModuleType.EAR;
	        } else if (strFileName.toLowerCase().endsWith(".jar")) {
	        	moduleType = ModuleType.EJB;
	        } else if (strFileName.toLowerCase().endsWith(".war")) {
	        	moduleType = ModuleType.WAR;
	        } else {
	        	System.out.println("Unknown extension of file: " + strFileName);
	        	return;
	        }
	        
	        // A null result and an empty array both end in the "not deployed" message.
	        TargetModuleID[] modules = dm.getAvailableModules(moduleType, targets);
	        if (modules != null) {
	        	TargetModuleID moduleIDUndeploy = null;
	        	// The first module whose ID ends with the file name, as its last path part, wins.
	        	// An ID ending in "x-app.war" does not match "app.war".
	        	for(int intModule = 0; intModule < modules.length && moduleIDUndeploy == null; intModule++) {
	        		if (new File(modules[intModule].getModuleID()).getName().equals(strFileName)) {
	        			moduleIDUndeploy = modules[intModule];
	        		}
	        	}
	        	if (moduleIDUndeploy != null) {
	        		// Only that single module is stopped and undeployed, even if later ones would
	        		// also match.
	        		if (jsr88Undeploy(new TargetModuleID[] {moduleIDUndeploy}, dm))
	        			System.out.println("Module with ID '" + moduleIDUndeploy.toString() + "' undeployed");
	        	} else {
	        		System.out.println("File " + strFileName + " not deployed");
	        	}
	        	
	        } else {
	        	System.out.println("File " + strFileName + " not deployed");
	        }
			
			
	    } catch(Exception ex) {
	        ex.printStackTrace();
	    } finally {
	        // The client's remoting threads are not daemon threads and are never closed.
	        System.exit(0);
	    }
	}


    /**
     * Stop has to finish before undeploy. If stopping does not end COMPLETED, undeploy is not
     * attempted.
     */
    private static boolean jsr88Undeploy(TargetModuleID[] resultTargetModuleIDs, DeploymentManager dm) throws Exception {

        // Stop the application before undeploying it
        ProgressObject progress = dm.stop(resultTargetModuleIDs);
        DeploymentStatus status = progress.getDeploymentStatus();

        // Wait for the stop operation to complete
        JSR88DeployerUtil.waitForCompletion(status);

        // Checks if it completed well, else don't go further
        if (StateType.COMPLETED != status.getState()) {
        	System.out.println("Progress.getState != COMPLETED: " + status.getMessage());
        	return false;
        }

        // Undeploy the application
        progress = dm.undeploy(resultTargetModuleIDs);
        // Read from the undeploy progress, because the stop status already shows COMPLETED.
        status = progress.getDeploymentStatus();

        // Wait for the undeploy operation to complete
        JSR88DeployerUtil.waitForCompletion(status);

        // Checks if it completed well
        if (StateType.COMPLETED != status.getState()) {
        	System.out.println("Progress.getState != COMPLETED: " + status.getMessage());
        }
        return StateType.COMPLETED == status.getState();

    } // jsr88Undeploy

	
}
