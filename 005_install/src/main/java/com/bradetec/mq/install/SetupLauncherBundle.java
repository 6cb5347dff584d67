package com.bradetec.mq.install;

import com.bradetec.mf.common.Version;
import com.bradetec.mf.framework.agent.ci.ILauncherDriver;
import com.bradetec.mf.framework.agent.ci.LauncherDriver;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An Ant task that installs the container launcher bundle into sonicHome and can export the
 * installed launcher version to a property.
 */
public class SetupLauncherBundle extends Task {

    // properties
    private File   m_sonicHome;
    private File   m_mfContainerCar;
    private String m_launcherVersionProperty;

    public SetupLauncherBundle() {
        super();
    }

    public void setSonicHome(final File sonicHome) {
        m_sonicHome = sonicHome;
    }

    public void setMfContainerCar(final File mfContainerCar){
        m_mfContainerCar = mfContainerCar;
    }

    /**
     * Use this property to pass the launcher version number back to ant.
     *
     * @param launcherVersionProperty the name of the property to set.
     */
    public void setLauncherVersionProperty(final String launcherVersionProperty) {
        m_launcherVersionProperty = launcherVersionProperty;
    }

    public void execute()  throws BuildException {

        validateAttributes();

        ILauncherDriver launcher = new LauncherDriver(m_sonicHome.getAbsolutePath());
        try {
            launcher.install(m_mfContainerCar.getAbsolutePath());

            // The version is exported only when a property name is configured. An existing
            // property is not overwritten, per Ant's property rules.
            if (null != m_launcherVersionProperty) {
                log("Setting launcher version to " + launcher.getLauncherVersion(), Project.MSG_VERBOSE);
                getProject().setProperty(m_launcherVersionProperty, launcher.getLauncherVersion());
            }
        } catch (IOException e) {
            throw new BuildException("Cannot install launcher bundle. Cause: ", e);
        }

    }

    private void validateAttributes() {
        if (null == m_sonicHome) {
            throw new BuildException("attribute sonicHome not set.");
        }

        // A missing sonicHome is created; an existing non-directory is rejected.
        if (!m_sonicHome.exists()) {
            if (!m_sonicHome.mkdirs()) {
                throw new BuildException("Cannot create sonicHome directory: " + m_sonicHome);
            }
        } else if  (!m_sonicHome.isDirectory()) {
            throw new BuildException("Location of sonicHome is not a directory: " + m_sonicHome);
        }

        // The default archive path is built from the framework version, for example major 8, minor
        // 0 gives "Archives/MF/8.0/MFcontainer.car" under sonicHome.
        if (null == m_mfContainerCar) {
            m_mfContainerCar = new File(m_sonicHome,
                                        "Archives/MF/" + Version.getMajorVersion() + "." + Version.getMinorVersion() + "/MFcontainer.car");

            log("Using default location of MFcontainer.car: " + m_mfContainerCar.getAbsolutePath());
        }

        // An explicit or default archive must be an existing regular file before install is
        // attempted.
        if (!m_mfContainerCar.exists() || !m_mfContainerCar.isFile()) {
            throw new BuildException("Location of mfContainerCar does not exist or is not a file: " + m_mfContainerCar);
        }
    }

}
