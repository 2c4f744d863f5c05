package de.pelrerio.eclipse.jbossdeployer.jsr88.jboss4;

import java.io.File;

import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.status.DeploymentStatus;
import javax.enterprise.deploy.spi.status.ProgressObject;

/**
 * Stops and undeploys a module with JSR88 deployer.
 */
public class JSR88Undeployer
{
    /**
     * Undeploys a module.
     * @param args [UrlToDeploy, ServerAddress, JNDIPort]
     */
    public static void main(String[] args)
    {
        try
        {
            // Exactly three arguments are required. A wrong count ends in the catch below.
            if (args.length != 3)
                throw new IllegalArgumentException("Three arguments must be specified instead of " + args.length + ": url serverAddress jndiPort");
            String strUrl = args[0];
            File fileDeploy  = new File(strUrl); 
            System.out.println("Undeploying file '"+strUrl+"'");
            // get DeploymentManager
            DeploymentManager dm  = JSR88DeployerUtil.getDeploymentManager(args[1], args[2]);
            if (dm == null)
                return;
            // get available modules
            Target[] targets = dm.getTargets();
            String strFileName      = fileDeploy.getName();
            ModuleType moduleType   = null;
            // The extension test ignores case. Any ".jar" is looked up as an EJB module, and other
            // extensions stop here.
            if (strFileName.toLowerCase().endsWith(".ear"))
                moduleType    = ModuleType.EAR;
            else if (strFileName.toLowerCase().endsWith(".jar"))
                moduleType    = ModuleType.EJB;
            else if (strFileName.toLowerCase().endsWith(".war"))
                moduleType    = ModuleType.WAR;
            else
            {
                System.out.println("Unknown extension of file: "+strFileName);
                return;
            }
            
            // Null means the server reports no modules of this type.
            TargetModuleID[] modules    = dm.getAvailableModules(moduleType, targets);
            if (modules==null)
                System.out.println("File "+strFileName+" not deployed");
            else
            {
                TargetModuleID moduleIDUndeploy = null;
                // Matching is by the ID's last path part, and the first hit wins. For example,
                // "app.war" does not match an ID ending in "myapp.war".
                for (int intModule=0;intModule<modules.length && moduleIDUndeploy ==null;intModule++)
                {
                    // take the first module whose ID's last path part is the file name
                    if (new File(modules[intModule].getModuleID()).getName().equals(strFileName))
                        moduleIDUndeploy  = modules[intModule];
                }
                if (moduleIDUndeploy!=null)
                {
                    // This is printed only when both steps completed. jsr88Undeploy reports a
                    // non-completed step itself and does not throw for it.
                    if (jsr88Undeploy(new TargetModuleID[]{moduleIDUndeploy}, dm))
                        System.out.println("Module with ID '"+moduleIDUndeploy.toString()+"' undeployed");
                }
                else
                    System.out.println("File "+strFileName+" not deployed");                    
            }
        } 
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Perform the jsr88Undeployment
     */
    private static boolean jsr88Undeploy(TargetModuleID[] resultTargetModuleIDs, DeploymentManager dm) throws Exception
    {
        // Stop must complete before undeploy is issued. Otherwise the module stays deployed.
        ProgressObject progress = dm.stop(resultTargetModuleIDs);
        DeploymentStatus status = progress.getDeploymentStatus();
        JSR88DeployerUtil.waitForCompletion(status);
        
        // Any end state other than COMPLETED aborts, not just FAILED.
        if (StateType.COMPLETED != status.getState()) {
            System.out.println("Progress.getState != COMPLETED: " + status.getMessage());
            return false;
        }
        
        progress = dm.undeploy(resultTargetModuleIDs);
        status = progress.getDeploymentStatus();
        JSR88DeployerUtil.waitForCompletion(status);
        if (StateType.COMPLETED != status.getState())
            System.out.println("Progress.getState != COMPLETED: " + status.getMessage());
        return StateType.COMPLETED == status.getState();
    }
}
