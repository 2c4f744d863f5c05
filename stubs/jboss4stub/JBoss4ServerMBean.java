/*
 * Part of the JBoss 4 stand-in (see JBoss4Server): the operations of the JSR-88 deployment MBean
 * that the JBoss 4 client invokes.
 */
package jboss4stub;

import java.io.IOException;

import org.jboss.deployment.spi.SerializableTargetModuleID;

public interface JBoss4ServerMBean
{
    void deploy(SerializableTargetModuleID module) throws IOException;
    void start(String moduleID);
    void stop(String moduleID);
    void undeploy(String moduleID) throws IOException;
    SerializableTargetModuleID[] getAvailableModules(int moduleType);
}
