package de.pelrerio.eclipse.jbossdeployer.jsr88.jboss4;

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

import org.jboss.deployment.spi.DeploymentMetaData;
import org.jboss.deployment.spi.JarUtils;

/**
 * Deploys a module with JSR88 deployer.
 */
public class JSR88Deployer
{
    /**
     * Deploys a module.
     * @param args [UrlToDeploy, ServerAddress, JNDIPort]
     */
    public static void main(String[] args)
    {
        try
        {
            // Exactly three arguments are required. A wrong count throws here and ends in the
            // catch below, which prints the trace and returns normally.
            if (args.length != 3)
                throw new IllegalArgumentException("Three arguments must be specified instead of " + args.length + ": url serverAddress jndiPort");
            String strUrl = args[0];
            File fileDeploy  = new File(strUrl); 
            System.out.println("Deploying file '"+strUrl+"'");
            // get DeploymentManager
            DeploymentManager dm  = JSR88DeployerUtil.getDeploymentManager(args[1], args[2]);
            // A null manager means the creation error has already been printed, so there is
            // nothing more to do.
            if (dm == null)
                return;
            // deploy the file
            ProgressObject po  = jsr88Deployment(fileDeploy.getParent(), fileDeploy.getName(), dm);
            // Null means distribution or start failed, and the reason has already been printed.
            if (po!=null)
            {
                System.out.println("Deployed file. ModuleIDs: ");
                TargetModuleID[] modules  = po.getResultTargetModuleIDs();
                for (int intIndexModule=0;intIndexModule<modules.length;intIndexModule++)
                    System.out.println("\t"+modules[intIndexModule].toString());
            }
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Perform the jsr88Deployment
     */
    private static ProgressObject jsr88Deployment(String strPath, String
                                         module, DeploymentManager
                                         manager) throws Exception {

        // Get all targets
        Target[] targets = manager.getTargets();
        // Create a generic deployment plan
        File deploymentPlan  = createDeploymentPlan(module);
        // Create the module
        File moduleArchive   = new File(strPath, module);
        // Distribute the application
        ProgressObject progress  = manager.distribute(targets, moduleArchive,
                deploymentPlan);
        // Sleep until the distributation completes
        DeploymentStatus dStatus = progress.getDeploymentStatus();
        // The wait comes before the FAILED check, so start is never attempted for a failed distribution.
        JSR88DeployerUtil.waitForCompletion(dStatus);
        if (dStatus.getState() == StateType.FAILED) {
            System.out.println("Deployment failed, see server log.");
            return null;
        }
        // Get the module IDs for the target distribution
        TargetModuleID[] moduleIDs = progress.getResultTargetModuleIDs();
        // Start the application
        progress = manager.start(moduleIDs);
        // Sleep until start completes
        dStatus  = progress.getDeploymentStatus();
        // The wait comes before the FAILED check, so the check sees the final state of the start.
        JSR88DeployerUtil.waitForCompletion(dStatus);
        if (dStatus.getState() == StateType.FAILED) {
            System.err.println("Start of application failed, see server log.");
            return null;
        }
        return progress;
    }

    /** Creates a temporary generic deployment plan for a module
     * @param deploymentFile The name of an install file to get module type and name
     * @return Path to the deployment plan file
     */
    private static File createDeploymentPlan(String deploymentFile) throws Exception {
        File deploymentPlan     = File.createTempFile("deploymentplan",".zip");
        // The temporary plan is removed when the JVM exits, not after distribution.
        deploymentPlan.deleteOnExit();
        
        JarOutputStream jos     = new JarOutputStream(new FileOutputStream(deploymentPlan));

        // The metadata is built from the bare file name only, e.g. "app.ear", and not from the
        // full path.
        DeploymentMetaData metaData     = new DeploymentMetaData(deploymentFile);
        String metaStr                  = metaData.toXMLString();
        // getBytes() encodes the XML in the platform default charset.
        JarUtils.addJarEntry(jos, "deployment-plan.xml", new ByteArrayInputStream(metaStr.getBytes()));
        
        // Closing writes the zip directory, so the plan is a complete archive before distribute
        // reads it.
        jos.flush();
        jos.close();
        return deploymentPlan;
    }
}
