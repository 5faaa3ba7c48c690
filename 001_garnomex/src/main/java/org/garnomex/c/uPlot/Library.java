/*
 * A transient configuration item that collects projects. Each addProject loads a project file into
 * a new "project" child, and updateItem only reports success.
 */
package org.garnomex.c.uPlot;

import java.util.ArrayList;

import org.garnomex.c.jack.CfgHandle;
import org.garnomex.c.jack.CfgItem;

public class Library implements CfgItem {

    /**
     * The configuration handle of the library.
     */
    private final CfgHandle cfg;

    Library(CfgHandle cfg) {
        this.cfg = cfg;
        this.cfg.setTransient(true);
    }

    void addProject(String projectFilePath) {
        CfgHandle projectCfg = cfg.createChild("project", UPlotItem.PROJECT.getDefaultDefinition(), null);
        Project project = (Project) projectCfg.getConfiguredItem();
        project.loadProject(projectFilePath);
        CfgHandle sequencesCfg = project.getSequencesBranch();
        // The sequences branch and the selection are removed, so only the rest of the project
        // stays in the library, which is then set to edit mode 1.
        projectCfg.removeChildByName(sequencesCfg.getName(), true);
        CfgHandle selectionCfg = project.getSelectionHandle();
        projectCfg.removeChildByName(selectionCfg.getName(), true);
        projectCfg.setEditMode(1);
    }

    @Override
    public CfgHandle getCfg() {
        return cfg;
    }

    @Override
    public boolean updateItem(final ArrayList<CfgHandle> updated) {
        return true;
    }

}
