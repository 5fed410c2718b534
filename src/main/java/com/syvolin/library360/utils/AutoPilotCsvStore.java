/*
 * Persists per-frame tracking coordinates for a video as a CSV file in the autopilot directory,
 * and reads them back. The file name is the video's base name plus ".csv", prefixed with "web_"
 * for http paths, so loading and both save methods address the same file. openCsvWriter writes a
 * header of timestamp column, cx, cy, projection and mode. savePartial and saveCoordinates then
 * append one row per sorted key and a terminator, "part,N" or "end". loadCoordinates reverses
 * this: it treats a file without a terminator as invalid and deletes it, and fills the coordinate
 * map and the frame-indexed, projection, mode and partial fields.
 */
package com.syvolin.library360.utils;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AutoPilotCsvStore {

    public static String planarProjection = "planar";
    public static String equirectangularProjection = "equirectangular";

    public static String autopilotMode = "autopilot";
    public static String objectTrackingMode = "objecttracking";


    /**
     * The key is the frame or time index from the first CSV column; the value holds the points
     * parsed from the rest of that row. Only the first point of each list is ever written back.
     */
    private LinkedHashMap<Integer, ArrayList<PointF>> coordinates;
    /**
     * True when the header's first column is anything other than "tidx". It decides whether
     * openCsvWriter writes "fidx" or "tidx".
     */
    private boolean frameIndexed = false;
    /**
     * Set by loadCoordinates: true with partIndex N after a "part,N" terminator, false with
     * partIndex 0 after "end". Both are left unchanged when a load fails.
     */
    private boolean partial = false;
    private int partIndex = 0;
    private String projection = planarProjection;
    private String mode = autopilotMode;


    public void setFrameIndexed(boolean mode) {
        this.frameIndexed = mode;
    }

    public boolean isFrameIndexed() {
        return this.frameIndexed;
    }

    public boolean isPartial() {
        return this.partial;
    }

    public int getPartIndex() {
        return this.partIndex;
    }


    public void setProjection(String proj) {
        this.projection = proj;
    }

    public String getProjection() {
        return this.projection;
    }


    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return this.mode;
    }


    public void setCoordinates(LinkedHashMap<Integer, ArrayList<PointF>> coordinates) {
        this.coordinates = coordinates;
    }


    public LinkedHashMap<Integer, ArrayList<PointF>> getCoordinates() {
        return this.coordinates;
    }


    public boolean loadCoordinates(Context context, String videoPath) {

        // A null path or a missing CSV returns false and leaves every field unchanged.
        if (videoPath == null) {
            return false;
        }

        String csvFileName = LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(videoPath)) + ".csv";

        File csvFile;
        // Paths starting with "http" get a "web_" prefix, so a remote and a local video with the
        // same base name use separate files. openCsvWriter builds the name the same way.
        if (videoPath.startsWith("http")) {
            csvFile = new File(LibraryCommonUtils.getAutopilotDir(context), "web_" + csvFileName);
        }
        else {
            csvFile = new File(LibraryCommonUtils.getAutopilotDir(context), csvFileName);
        }

        if (!csvFile.exists()) {
            return false;
        }

        LinkedHashMap<Integer, ArrayList<PointF>> data = new LinkedHashMap<>();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(csvFile)));

            String line = reader.readLine();
            // An empty file is deleted and reported as not loaded.
            if (line == null) {
                reader.close();
                csvFile.delete();
                return false;
            }

            // read projection and mode
            String[] header = line.split(",");
            // Header settings are applied here, before any row is checked, so they remain set even
            // if the body later proves invalid and the file is deleted.
            if (header[0].equalsIgnoreCase("tidx")) {
                setFrameIndexed(false);
            }
            else {
                setFrameIndexed(true);
            }

            // Columns 3 and 4 hold the projection and mode written by openCsvWriter; a shorter
            // header keeps the current values.
            if (header.length > 3) {
                // get projection type
                setProjection(header[3]);
            }

            if (header.length > 4) {
                // get mode
                setMode(header[4]);
            }

            boolean keepParsing = true;
            boolean validCSV = false;
            // Rows are read until a terminator line. Reaching end of file without one leaves
            // validCSV false, so the file is deleted below.
            while (keepParsing && (line != null)) {

                line = reader.readLine();
                if (line != null) {

                    // "end" marks a complete save by saveCoordinates; "part,N" marks one from
                    // savePartial with part number N.
                    if (line.startsWith("end")) {
                        keepParsing = false;
                        partial = false;
                        partIndex = 0;
                        validCSV = true;
                        break;
                    }
                    else if (line.startsWith("part,")) {
                        keepParsing = false;
                        partIndex = Integer.valueOf(line.split(",")[1]);
                        partial = true;
                        validCSV = true;
                        break;
                    }

                    String[] values = line.split(",");

                    // Rows with fewer than three fields are skipped without ending the parse.
                    if (values.length >= 3) {

                        try {
                            int frame = Integer.valueOf(values[0]);

                            ArrayList<PointF> points = new ArrayList<>();

                            // The remaining fields are read as x,y pairs, so "12,0.5,0.25,0.6,0.3"
                            // gives frame 12 with two points. A repeated frame replaces the
                            // earlier list but keeps its original position in the map.
                            int index = 1;
                            while (index < values.length) {
                                double cx = Double.valueOf(values[index++].trim());
                                double cy = Double.valueOf(values[index++].trim());

                                points.add(new PointF((float) cx, (float) cy));
                            }

                            data.put(frame, points);
                        }
                        catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            keepParsing = false;
                            validCSV = false;
                        }
                    }
                }
            }
            reader.close();

            if (!validCSV) {
                Log.e("AutoPilotUtil", "Deleting not valid CSV file:" + csvFile.getAbsolutePath());
                csvFile.delete();
                return false;
            }
        }
        catch (IOException ex) {

            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception ignored) {
                }
            }
            return false;
        }

        Log.d("AutoPilotUtil", "Read " + data.size() + " coordinates from: " + csvFile.getAbsolutePath());

        // The map is replaced only after a terminator line was found.
        setCoordinates(data);

        return true;
    }


    /**
     * Deletes any existing CSV for the video and opens a new one with the header line already
     * written. The caller owns the returned writer and must close it. Null means the file could
     * not be opened or the header could not be written.
     */
    public OutputStreamWriter openCsvWriter(Context context, String videoPath) {

        String csvFileName = LibraryCommonUtils.removeExtension(LibraryCommonUtils.getFileName(videoPath)) + ".csv";

        File csvFile;
        if (videoPath.startsWith("http")) {
            csvFile = new File(LibraryCommonUtils.getAutopilotDir(context), "web_" + csvFileName);
        }
        else {
            csvFile = new File(LibraryCommonUtils.getAutopilotDir(context), csvFileName);
        }

        if (csvFile.exists()) {
            // remove old file
            csvFile.delete();
        }

        Log.d("AutoPilotUtil", "Storing coordinates into: " + csvFile.getAbsolutePath());

        OutputStreamWriter writer;

        // loadCoordinates checks this first header column to restore the frame-indexed flag.
        String timestampColumn = "fidx";
        if (!isFrameIndexed()) {
            timestampColumn = "tidx";
        }

        try {
            FileOutputStream out = new FileOutputStream(csvFile);
            writer = new OutputStreamWriter(out);

            // write header line
            writer.write(timestampColumn + "," + "cx,cy," + this.projection + "," + this.mode + "\n");
        }
        catch (IOException e) {
            Log.e("AutoPilotUtil", "Exception getting writer for:" + csvFile.getAbsolutePath(), e);
            writer = null;
        }
        return writer;
    }


    /**
     * Writes every stored entry in ascending key order, first point only and invalid points
     * included, then "part,<part>". Returns false for a null or empty map, when the file cannot be
     * opened, or on a write error.
     */
    public boolean savePartial(Context context, String currentVideo, int part) {

        if (this.coordinates == null || this.coordinates.size() == 0) {
            return false;
        }

        boolean success;

        OutputStreamWriter writer = openCsvWriter(context, currentVideo);
        if (writer == null) {
            // error creating file
            Log.e("AutoPilotUtil", "Error creating CSV file for AutoPilot coordinates!");
            success = false;
        }
        else {
            List<Integer> timestamps = new ArrayList<>();

            for (Map.Entry<Integer, ArrayList<PointF>> item : this.coordinates.entrySet()) {
                timestamps.add(item.getKey());
            }
            // Sorting makes the rows come out in index order, whatever order the keys were
            // inserted in.
            Collections.sort(timestamps);

            try {
                // write coordinates
                for (int i = 0; i < timestamps.size(); i++) {
                    ArrayList<PointF> points = this.coordinates.get(timestamps.get(i));
                    PointF pt = points.get(0);
                    writer.write(timestamps.get(i).toString() + "," + pt.x + "," + pt.y + "\n");
                }

                // write terminator
                writer.write("part," + part + "\n");
                writer.flush();

                writer.close();
                success = true;
            }
            catch (IOException ex) {
                try {
                    writer.close();
                }
                catch (Exception ignored) {
                }
                return false;
            }
            Log.d("AutoPilotUtil", "Stored " + this.coordinates.size() + " coordinates in partial list");
        }
        return success;
    }


    /**
     * Writes a complete file ending in "end", replacing invalid points (negative x) as it goes. It
     * also edits the stored lists in place: leading invalid entries get the first valid point, and
     * the first point of each later invalid run is overwritten with the previous valid value.
     */
    public boolean saveCoordinates(Context context, String currentVideo) {

        if (this.coordinates == null || this.coordinates.size() == 0) {
            return false;
        }

        boolean success;

        OutputStreamWriter writer = openCsvWriter(context, currentVideo);
        // previous holds the last valid point written. Its starting value of 0,0 is only used when
        // no entry is valid.
        PointF previous = new PointF(0f, 0f);
        if (writer == null) {
            // error creating file
            Log.e("AutoPilotUtil", "Error creating CSV file for AutoPilot coordinates!");
            success = false;
        }
        else {
            PointF firstDataPoint = new PointF(0f, 0f);
            List<Integer> timestamps = new ArrayList<>();

            for (Map.Entry<Integer, ArrayList<PointF>> item : this.coordinates.entrySet()) {
                timestamps.add(item.getKey());
            }
            Collections.sort(timestamps);

            try {
                // first skip invalid data points
                int timeIndex = 0;
                // If no entry has x >= 0, this loop ends holding the last entry's point.
                while (timeIndex < timestamps.size()) {
                    ArrayList<PointF> points = this.coordinates.get(timestamps.get(timeIndex));
                    firstDataPoint = points.get(0);

                    if (firstDataPoint.x >= 0) {
                        break;
                    }
                    timeIndex++;
                }

                // copy the first valid tracking coordinates at the beginning for all invalid data points
                timeIndex = 0;
                // Each leading invalid entry is set to the same PointF object. When no entry is
                // valid, all entries then share one point, which the write loop resets to 0,0 on
                // its first row, so every row is written as 0,0.
                while (timeIndex < timestamps.size()) {
                    ArrayList<PointF> points = this.coordinates.get(timestamps.get(timeIndex));
                    PointF fistPoint = points.get(0);

                    if (fistPoint.x >= 0) {
                        break;
                    }
                    else {
                        points.set(0, firstDataPoint);
                    }
                    timeIndex++;
                }

                // write coordinates
                timeIndex = 0;
                while (timeIndex < timestamps.size()) {
                    ArrayList<PointF> points = this.coordinates.get(timestamps.get(timeIndex));
                    PointF pt = points.get(0);

                    // An invalid point here starts a run; the loop below sets termIndex to the
                    // distance to the next valid entry.
                    if (pt.x < 0) {
                        pt.x = previous.x;
                        pt.y = previous.y;

                        // try to replace with a later valid coordinate
                        int termIndex = 1;
                        while (true) {
                            if (timeIndex + termIndex < timestamps.size()) {

                                points = this.coordinates.get(timestamps.get(timeIndex + termIndex));
                                PointF nextPt = points.get(0);

                                if (nextPt.x >= 0) {
                                    break;
                                }
                            }
                            else {
                                // no more coordinates
                                break;
                            }
                            termIndex++;
                        }

                        // The run is split: the first termIndex/2 rows repeat the previous valid
                        // point and the rest take the next valid one. With previous at 10,20, keys
                        // 5, 6 and 7 invalid and key 8 valid at 30,40, termIndex is 3 and
                        // middleIndex is 1. So key 5 gets 10,20 and keys 6 and 7 get 30,40; a
                        // single invalid entry gets the next valid point.
                        if (timeIndex + termIndex < timestamps.size()) {
                            // valid data point
                            int middleIndex = termIndex / 2;

                            ArrayList<PointF> nextPoints = this.coordinates.get(timestamps.get(timeIndex + termIndex));
                            PointF nextGood = nextPoints.get(0);

                            // store the same coordinate for several frames
                            int i = 0;
                            while (i < middleIndex) {
                                writer.write(timestamps.get(timeIndex + i).toString() + "," + pt.x + "," + pt.y + "\n");
                                i++;
                            }

                            while (i < termIndex) {
                                writer.write(timestamps.get(timeIndex + i).toString() + "," + nextGood.x + "," + nextGood.y + "\n");
                                i++;
                            }

                            previous.x = nextGood.x;
                            previous.y = nextGood.y;
                            // Moves past the run so that the following timeIndex++ lands on the
                            // valid entry, which the next pass then writes normally.
                            timeIndex += termIndex - 1;
                        }
                        else {
                            // copy last valid coordinate for all future frames
                            int i = timeIndex;
                            while (i < timestamps.size()) {
                                writer.write(timestamps.get(i).toString() + "," + previous.x + "," + previous.y + "\n");
                                i++;
                            }
                            break;
                        }
                    }
                    else {
                        previous.x = pt.x;
                        previous.y = pt.y;
                        writer.write(timestamps.get(timeIndex) + "," + pt.x + "," + pt.y + "\n");
                    }
                    timeIndex++;
                }

                // write terminator
                writer.write("end\n");
                writer.flush();

                writer.close();
                success = true;
            }
            catch (IOException ex) {
                try {
                    writer.close();
                }
                catch (Exception ignored) {
                }
                return false;
            }
            Log.d("AutoPilotUtil", "Stored " + this.coordinates.size() + " coordinates");
        }
        return success;
    }
}
