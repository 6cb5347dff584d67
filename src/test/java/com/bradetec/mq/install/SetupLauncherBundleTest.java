package com.bradetec.mq.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupLauncherBundleTest
{
    /**
     * The task runs inside an initialised Ant project so it can set project properties. The home
     * folder need not exist.
     */
    private static SetupLauncherBundle task(File home)
    {
        SetupLauncherBundle task = new SetupLauncherBundle();
        Project project = new Project();
        project.init();
        task.setProject(project);
        task.setSonicHome(home);
        return task;
    }

    @Test
    void theBundleIsUnpackedAndItsVersionHandedToAnt(@TempDir File dir) throws Exception
    {
        // The bundle is a zip file. One entry is enough to see where unpacking puts files.
        File car = new File(dir, "container.car");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(car))) {
            zip.putNextEntry(new ZipEntry("lib/launcher.txt"));
            zip.write("launcher".getBytes());
        }
        File home = new File(dir, "home");
        SetupLauncherBundle task = task(home);
        task.setMfContainerCar(car);
        task.setLauncherVersionProperty("launcher.version");
        task.execute();

        // Files land under Launcher/<version>. The version is read from the property the task set,
        // so the test does not fix it.
        String version = task.getProject().getProperty("launcher.version");
        assertTrue(new File(home, "Launcher/" + version + "/lib/launcher.txt").isFile());
    }

    @Test
    void aMissingBundleFailsTheBuild(@TempDir File dir)
    {
        SetupLauncherBundle task = task(new File(dir, "home"));
        task.setMfContainerCar(new File(dir, "none.car"));
        BuildException e = assertThrows(BuildException.class, task::execute);
        assertTrue(e.getMessage().startsWith("Location of mfContainerCar does not exist"), e.getMessage());
        // The home folder exists even though the bundle check failed.
        assertEquals(true, new File(dir, "home").isDirectory());
    }
}
