package eu.melbevia.classtime;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of timetable names is a JSON array stored under TimetableStoreJSONKey in the settings
 * file. Each timetable's JSON is stored under its name in the TimetableDataFileKey file. Only one
 * TimetableEngine is active at a time.
 */
public class TimetableManager {
    Context mContext;
    SharedPreferences sharedPreferences;
    TimetableEngine timetableEngine;

    JSONObject timetableStore;
    JSONArray timetablesArray;

    TimetableManager(Context context) {
        mContext = context;
        sharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.TimetableDataFileKey), Context.MODE_PRIVATE);

        try {
            //Load timetables data from the store
            String timetableStoreString = context.getSharedPreferences(context.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).getString(context.getString(R.string.TimetableStoreJSONKey), "{}");
            timetableStore = new JSONObject(timetableStoreString);
            // A missing or empty array is treated as first start, and the else branch builds the
            // store.
            timetablesArray = timetableStore.optJSONArray("timetables");

            //successfully retrieved the timetables JSONArray, meaning the application has updated
            if (timetablesArray != null && timetablesArray.length() > 0) {

                //retrieve selectedTimetableIndex
                int selectedTimetableIndex = Integer.parseInt(mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).getString(mContext.getString(R.string.PreferenceSelectedTimetableName), mContext.getString(R.string.DefaultTimetableName)));

                //retrieve JSONArray[selectedTimetableIndex]
                String selectedTimetableNameOrBlank = timetablesArray.optString(selectedTimetableIndex, "");

                // An index past the end of the array gives an empty name. In that case no engine
                // is created and timetableEngine stays null.
                if (selectedTimetableNameOrBlank.length() > 0) {
                    Log.v("MELBEVIA_LOG", "Instantiating TimetableManager: Selected timetable is " + selectedTimetableNameOrBlank);
                    String timetableJSONstring = sharedPreferences.getString(selectedTimetableNameOrBlank, "{}");
                    timetableEngine = new TimetableEngine(mContext, timetableJSONstring, this);
                } else {
                    Log.e("MELBEVIA_LOG", "Selected timetable index " + selectedTimetableIndex + " does not correspond to any timetable");
                }
            } else {
                // Always ends by appending one more default-named timetable, after any timetables
                // converted from the old format.
                Log.v("MELBEVIA_LOG", "Instantiating TimetableManager: No application data exists");

                //create new timetables array
                timetablesArray = new JSONArray();

                //This function checks if there are any timetables from old version
                //It will recreate timetables if necessary, the timetablesArray will then be populated
                updateConverter();

                //Create a new timetable with default name
                createNewTimetable(mContext.getString(R.string.NewTimetableDefaultName));
            }
        } catch (JSONException e) {
            Log.v("MELBEVIA_LOG", "Unable to load timetables JSON");
            e.printStackTrace();
        }
    }

    /**
     * The old format kept comma-separated names under TIMETABLE_NAMES_STRING and each JSON under
     * its name. Removing that key means the conversion runs only once. Returns true when something
     * was converted.
     */
    private boolean updateConverter() {
        //Check if any timetable still uses old format
        SharedPreferences settingsSharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        String timetablesString = settingsSharedPreferences.getString("TIMETABLE_NAMES_STRING", "");
        if (!timetablesString.equals("")) {
            Log.v("MELBEVIA_LOG", "updateConverter: Upgrading old timetables");
            Log.v("MELBEVIA_LOG", "updateConverter: Old timetables: " + timetablesString);

            //Updating old timetables
            String[] oldTimetableNames = timetablesString.split(",");
            Log.v("MELBEVIA_LOG", "updateConverter: Upgrading " + oldTimetableNames.length + " timetables");
            String[] oldTimetableJSONs = new String[oldTimetableNames.length];

            //1. Retrieve all old timetables
            for (int i = 0; i < oldTimetableNames.length; i++) {
                Log.v("MELBEVIA_LOG", "updateConverter: Getting JSON for timetable " + oldTimetableNames[i] + ": " + sharedPreferences.getString(oldTimetableNames[i], "{}"));

                oldTimetableJSONs[i] = sharedPreferences.getString(oldTimetableNames[i], "{}");
            }

            //2. Create all new style timetables
            for (int i = 0; i < oldTimetableNames.length; i++) {
                Log.v("MELBEVIA_LOG", "updateConverter: Recreating timetable " + oldTimetableNames[i]);

                //Also, check if JSON for this timetable is not empty
                if (!oldTimetableJSONs[i].equals("{}")) {
                    //Create new timetable for this JSON string
                    createNewTimetableFromJSON(oldTimetableJSONs[i]);
                }
            }

            //3. remove TIMETABLE_NAMES_STRING
            SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).edit();
            editor.remove("TIMETABLE_NAMES_STRING");
            editor.apply();

            //4. alert user
            Toast.makeText(mContext, mContext.getString(R.string.UpgradedTimetablesToNewFormat), Toast.LENGTH_LONG).show();

            return true;
        }

        //No upgrading of old timetables required
        return false;
    }

    /**
     * Creates a default-named timetable, selects it by index, loads the JSON into it, then renames
     * it to the stored name made unique. If parsing fails, the empty default-named timetable stays
     * in place.
     */
    public void createNewTimetableFromJSON(String json) {
        createNewTimetable(mContext.getString(R.string.NewTimetableDefaultName));

        //Select the newly created timetable (the last item in the array)
        SharedPreferences settingsSharedPreferences = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settingsSharedPreferences.edit();
        editor.putString(mContext.getString(R.string.PreferenceSelectedTimetableName), Integer.toString(timetablesArray.length() - 1));
        editor.apply();


        try {
            //retrieve timetable name
            JSONObject jsonObject = new JSONObject(json);
            String name = jsonObject.optString(mContext.getString(R.string.PreferenceTimetableName));

            //load new data from JSON
            timetableEngine.loadJSON(json);

            //update name
            renameTimetable(conflictFreeName(name));
        } catch (JSONException e) {
            Log.e("MELBEVIA_LOG", "Exception on creating a new timetable from JSON");
            e.printStackTrace();
        }
    }


    /**
     * Writes the whole names array back each time. apply() updates memory at once and saves to
     * disk later.
     */
    private void persistStore() {
        try {
            timetableStore.put("timetables", timetablesArray);

            SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).edit();
            editor.putString(mContext.getString(R.string.TimetableStoreJSONKey), timetableStore.toString());
            editor.apply();
        } catch (JSONException e) {
            Log.e("MELBEVIA_LOG", "Exception on putting the timetables array into store");
            e.printStackTrace();
        }
    }

    /**
     * Appends or increments a trailing number until no array entry matches. For example, if
     * "Timetable" and "Timetable 2" are both taken, this gives "Timetable 3". Only the names array
     * is checked, not the stored JSON keys.
     */
    String conflictFreeName(String name) {
        //test for free timetable name
        boolean freeNameFound = true;
        for (int i = 0; i < timetablesArray.length(); i++) {
            if (timetablesArray.optString(i, "").equals(name)) {
                freeNameFound = false;
                break; //Taken
            }
        }

        //free name found, return this name
        if (freeNameFound) {
            return name;
        }

        //free name not found, increment suffix number if there is one, or set to 2, and test again
        String[] nameparts = name.split(" ");
        //try reading last part as number
        String newName;
        try {
            int newNumber = Integer.parseInt(nameparts[nameparts.length - 1]) + 1;

            String nameWithoutNumber = "";
            for (int i = 0; i < nameparts.length - 1; i++) {
                if (i != 0) {
                    nameWithoutNumber += " ";
                }
                nameWithoutNumber += nameparts[i];
            }

            newName = nameWithoutNumber + " " + Integer.toString(newNumber);
        } catch (NumberFormatException e) {
            //no number at the end
            newName = name + " 2";
        }

        return conflictFreeName(newName);
    }

    public void createNewTimetable(String name) {
        // Names must stay unique: both the array lookups and the JSON keys depend on them.
        name = conflictFreeName(name);

        Log.v("MELBEVIA_LOG", "Creating new timetable: " + name);


        //1. add new timetable name to timetablesArray
        timetablesArray.put(name);

        //persist timetablesArray to store
        persistStore();


        //2. initialize timetableEngine
        timetableEngine = new TimetableEngine(mContext, "{}", this, name);

        //3. save empty timetable under this name
        saveTimetable(timetableEngine, name);

        //4. switch to the new timetable
        switchTimetableTo(name);
    }

    public void switchTimetableTo(String name) {
        //1. retrieve the JSON for new timetable
        String newJSON = sharedPreferences.getString(name, "{}");

        // "{}" counts as a missing timetable. In that case the previous engine stays active.
        if (newJSON.equals("{}")) {
            //ERROR (this timetable does not exist)
            Log.e("MELBEVIA_LOG", "Tried to switch to nonexistent timetable: " + name);
        } else {
            Log.v("MELBEVIA_LOG", "Switching timetable to: " + name);
            //2. initialize timetableEngine for this timetable
            timetableEngine = new TimetableEngine(mContext, newJSON, this);
            publishActiveTimetable();
        }
    }

    /**
     * The read-only readers (day pages, notification, watch face) load the active timetable from
     * TimetableDataPreferencesKey and reload it on "Timetable Updated".
     */
    private void publishActiveTimetable() {
        SharedPreferences.Editor editor = mContext.getSharedPreferences(mContext.getString(R.string.PreferencesFileKey), Context.MODE_PRIVATE).edit();
        editor.putString(mContext.getString(R.string.TimetableDataPreferencesKey), timetableEngine.toJSON());
        editor.apply();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra("message", "Timetable Updated");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Reloads from the stored JSON, so engine changes that were never passed to saveTimetable are
     * dropped.
     */
    public void reinitializeTimetableEngine() {
        String timetableName = getTimetable().getName();
        switchTimetableTo(timetableName);
    }

    public TimetableEngine getTimetable() {
        return timetableEngine;
    }

    public JSONArray getTimetablesArray() {
        return timetablesArray;
    }

    public void renameTimetable(String newName) {
        //get old name
        String oldName = timetableEngine.getName();

        // Renaming to the current name does nothing, so it is not changed to "name 2".
        if (!oldName.equals(newName)) {
            //First test for free timetable name
            newName = conflictFreeName(newName);

            Log.v("MELBEVIA_LOG", "Renaming timetable from " + oldName + " to " + newName);


            //1. set the name to this timetableEngine (sets name in JSONObject)
            timetableEngine.setName(newName);

            //2. replace old name with new name in array of timetables
            //3. save new timetableEngine in place of old timetableEngine

            for (int i = 0; i < timetablesArray.length(); i++) {
                // Every matching entry is replaced. Names are kept unique, so normally there is
                // only one.
                if (timetablesArray.optString(i).equals(oldName)) {
                    try {
                        //update name in array
                        timetablesArray.put(i, newName);
                        //persist arrayToStore
                        persistStore();

                        //Delete the JSON under old name, and replace with new name
                        SharedPreferences.Editor fullTimetableStoreEditor = sharedPreferences.edit();
                        // The old key is removed and the JSON is saved again under the new key.
                        // Any other code looking up the old name will find nothing.
                        fullTimetableStoreEditor.remove(oldName);
                        fullTimetableStoreEditor.apply();
                        //Save timetable as JSON with new name
                        saveTimetable(timetableEngine, newName);
                    } catch (JSONException e) {
                        Log.e("MELBEVIA_LOG", "Exception on renaming timetable");
                        e.printStackTrace();
                    }
                }
            }

            Log.v("MELBEVIA_LOG", "Timetable array is now " + timetablesArray.toString());
        }
    }

    public void saveTimetable(TimetableEngine timetable, String name) {
        //Save this timetable to sharedPreferences
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Overwrites any JSON already stored under this name.
        editor.putString(name, timetable.toJSON());

        editor.apply();

        if (timetable == timetableEngine) {
            publishActiveTimetable();
        }
    }

    public void deleteTimetable(String name) {
        //Delete the JSON stored under this name
        SharedPreferences.Editor fullTimetableStoreEditor = sharedPreferences.edit();
        fullTimetableStoreEditor.remove(name);
        fullTimetableStoreEditor.apply();

        //remove this timetable from timetablesArray
        JSONArray newTimetablesArray = new JSONArray();
        for (int i = 0; i < timetablesArray.length(); i++) {
            // Drops every entry equal to name and keeps the order of the others.
            if (!timetablesArray.optString(i).equals(name)) {
                newTimetablesArray.put(timetablesArray.opt(i));
            }
        }

        //set timetables array to new timetables
        timetablesArray = newTimetablesArray;

        //persist the new array to store
        persistStore();

        //switch timetable to the first timetable
        switchTimetableTo(timetablesArray.optString(0));
    }
}
