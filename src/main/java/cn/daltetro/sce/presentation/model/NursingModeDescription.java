/*
 * Holds a bed location made of building, floor, room and bed parts. It converts to and from one
 * text in which each part is followed by its marker 栋, 楼, 室 or 床. Every part starts empty and the
 * setters ignore null, so no part is ever null and toString can call isEmpty safely.
 */
package cn.daltetro.sce.presentation.model;

public class NursingModeDescription {
    private String building = "";
    private String floor = "";
    private String room = "";
    private String bed = "";

    @Override
    public String toString() {
        // Empty parts are left out along with their marker, so building "3" and room "12", with
        // floor and bed empty, give "3栋12室".
        String res = "";

        if (!building.isEmpty()) {
            res += building + "栋";
        }

        if (!floor.isEmpty()) {
            res += floor + "楼";
        }

        if (!room.isEmpty()) {
            res += room + "室";
        }


        if (!bed.isEmpty()) {
            res += bed + "床";
        }

        return res;
    }

    // ** 栋**楼**室**床
    public static NursingModeDescription fromString(String s) {
        // s must not be null, since indexOf is called on it.
        NursingModeDescription result = new NursingModeDescription();

        int startIndex = 1;

        // Each marker is searched from just past the last marker found. When a marker is missing,
        // its part stays empty and the next search starts from the same place, so its text becomes
        // the start of the following part.
        int endIndex = s.indexOf("栋", startIndex);

        if (endIndex != -1) {
            result.building = s.substring(startIndex, endIndex);
        }

        startIndex = endIndex == -1 ? startIndex : endIndex + 1;
        endIndex = s.indexOf("楼", startIndex);

        if (endIndex != -1) {
            result.floor = s.substring(startIndex, endIndex);
        }

        startIndex = endIndex == -1 ? startIndex : endIndex + 1;
        endIndex = s.indexOf("室", startIndex);
        if (endIndex != -1) {
            result.room = s.substring(startIndex, endIndex);
        }

        startIndex = endIndex == -1 ? startIndex : endIndex + 1;
        endIndex = s.indexOf("床", startIndex);
        if (endIndex != -1) {
            result.bed = s.substring(startIndex, endIndex);
        }

        return result;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        if (building != null) {
            this.building = building;
        }
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        if (floor != null) {
            this.floor = floor;
        }
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        if (room != null) {
            this.room = room;
        }
    }

    public String getBed() {
        return bed;
    }

    public void setBed(String bed) {
        if (bed != null) {
            this.bed = bed;
        }
    }
}
