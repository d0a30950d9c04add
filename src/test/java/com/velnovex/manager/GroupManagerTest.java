/*
 * Checks GroupManager's lookups and new-group creation against a one-group list, which setUp
 * installs in the shared singleton before each test.
 */
package com.velnovex.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupManagerTest {
    /**
     * The manager is a shared singleton; setGroups in setUp replaces its list for every test.
     */
    private GroupManager gm = GroupManager.sharedManager();
    private Group group;
    private Velnovex bulb;

    @Before
    public void setUp() {
        group = new Group();
        group.velnoVexGroupID = 0xA001;
        group.setName("Group");
        bulb = new Velnovex();
        bulb.setNodeId(12);
        bulb.setMacAddress(new byte[] {1, 2, 3, 4, 5, 6});
        group.addVelnovex(0, bulb);
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        gm.setGroups(groups);
    }

    @Test
    public void findsGroupsAndLightsByTheirIds() {
        assertSame(group, gm.getGroupByiLumiGroupID(0xA001));
        assertSame(bulb, gm.getiLumiByNodeID(12));
        // A new array with the same bytes finds the light, so lookup compares MAC contents, not
        // array identity.
        assertSame(bulb, gm.getVelnoVexByMacAddress(new byte[] {1, 2, 3, 4, 5, 6}));
        assertNull(gm.getGroupByiLumiGroupID(0xA002));
        assertNull(gm.getiLumiByNodeID(13));
        assertNull(gm.getVelnoVexByMacAddress(new byte[] {1, 2, 3, 4, 5, 7}));
    }

    @Test
    public void newGroupGetsAFreeNameAndIdAndIsNotAdded() {
        Group newGroup = gm.createNewGroup();

        // "Group" is taken by the existing group, so the first free name is "Group 1".
        assertEquals("Group 1", newGroup.getName());
        assertNotEquals(0xA001, newGroup.getiLumiGroupID());
        assertTrue(newGroup.getiLumiArray().isEmpty());
        // createNewGroup returns a group without adding it to the manager's list.
        assertEquals(1, gm.getGroups().size());
        // renaming a group to its own name keeps it
        assertEquals("Group", gm.getFirstAvailableNameForGroup(group, "Group"));
    }
}
