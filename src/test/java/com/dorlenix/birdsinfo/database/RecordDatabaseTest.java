/*
 * Robolectric tests call the app's record database directly, after installDatabase has put the
 * bundled data in place before each test. They cover lookups and searches in each match mode,
 * category and status lists, favourites and checklists, the wizard filter, random picks, regional
 * names, contributors, nearby hotspots, and copying the asset in again. Favourites and checklists
 * keep a pending state, with removed favourite ids and the server ids of deleted checklists, until
 * a purge call is given those ids; the sync service uses these same calls. Most record ids are
 * compared through the ids helper, which sorts them so that query order does not matter.
 */
package com.dorlenix.birdsinfo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlenix.birdsinfo.AppTestCase;
import com.dorlenix.birdsinfo.filter.Language;
import com.dorlenix.birdsinfo.model.BirdQuery;
import com.dorlenix.birdsinfo.model.BirdRecord;
import com.dorlenix.birdsinfo.model.Checklist;
import com.dorlenix.birdsinfo.model.Credit;
import com.dorlenix.birdsinfo.model.LanguageBird;
import com.dorlenix.birdsinfo.model.Location;
import com.dorlenix.birdsinfo.model.SearchCriteria;
import com.dorlenix.birdsinfo.model.SearchCriteria.MatchMode;
import com.dorlenix.birdsinfo.model.SearchCriteria.SearchField;
import com.dorlenix.birdsinfo.model.SightingRecord;
import com.dorlenix.birdsinfo.model.Species;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecordDatabaseTest extends AppTestCase {

    @Before
    public void install() {
        installDatabase();
    }

    /**
     * Collects record ids and sorts them, so expected lists are written in ascending string order.
     */
    private static List<String> ids(List<SearchCriteria> records) {
        List<String> ids = new ArrayList<>();
        for (SearchCriteria record : records) {
            ids.add(record.getRecordId());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void installsTheAssetAndListsRecords() {
        assertEquals(21, database.countRecords());
        // An empty category, empty status and empty search text under CONTAINS match every record,
        // so this count equals countRecords.
        assertEquals(21, database.getRecordsByCategory("", "", SearchField.RECORD_ALL_NAMES, MatchMode.CONTAINS, "").size());
        SearchCriteria record = database.getRecordById("14");
        assertEquals("Common Myna", record.getName());
        assertFalse(record.getSize().isEmpty());
    }

    @Test
    public void searchesByNameAndByScientificNameInEachMatchMode() {
        // The lower-case search finds the capitalised "Sparrow" names, so CONTAINS on all names
        // ignores case for this input.
        assertEquals(Arrays.asList("11", "12", "13"),
                ids(database.getRecordsByCategory("", "", SearchField.RECORD_ALL_NAMES, MatchMode.CONTAINS, "sparrow")));
        assertEquals(Arrays.asList("11", "12", "13"),
                ids(database.getRecordsByCategory("", "", SearchField.SCIENTIFIC_NAME, MatchMode.STARTS_WITH, "Passer")));
        assertEquals(Arrays.asList("25"),
                ids(database.getRecordsByCategory("", "", SearchField.SCIENTIFIC_NAME, MatchMode.EXACT_MATCH, "Aerodramus")));
        // EXACT_MATCH finds record 25 from the full word, but a shorter prefix of that same word
        // finds nothing.
        assertTrue(database.getRecordsByCategory("", "", SearchField.SCIENTIFIC_NAME, MatchMode.EXACT_MATCH, "Aerodr").isEmpty());
        String tail = database.getRecordById("14").getScientificName();
        // The last four letters of record 14's own scientific name are used, so ENDS_WITH is
        // tested without writing the name down here; this needs the name to be at least four
        // characters long.
        tail = tail.substring(tail.length() - 4);
        assertTrue(ids(database.getRecordsByCategory("", "", SearchField.SCIENTIFIC_NAME, MatchMode.ENDS_WITH, tail)).contains("14"));
        assertTrue(ids(database.getRecordsByCategory("", "", SearchField.SCIENTIFIC_NAME, MatchMode.CONTAINS, "asser")).contains("11"));
    }

    @Test
    public void listsACategorysRecords() {
        for (SearchCriteria record : database.getRecordsByCategoryAndStatus("1", "")) {
            assertEquals("1", record.getCategoryId());
        }
        // The number of records listed for category 1 must equal the count stored on that
        // category.
        assertEquals(database.getCategory("1").getCount(), database.getRecordsByCategoryAndStatus("1", "").size());
        // With no category, the CR status alone selects records 19 and 23 across all categories.
        assertEquals(Arrays.asList("19", "23"), ids(database.getRecordsByCategoryAndStatus("", "CR")));
    }

    @Test
    public void addsListsRemovesAndPurgesFavorites() {
        database.addFavorite("14");
        database.addFavorite("16");
        assertEquals(Arrays.asList("14", "16"), ids(database.getFavoriteRecords()));
        assertEquals(2, database.countFavorites());

        // Removing a favourite moves its id to the removed list instead of dropping it, so it can
        // still be reported; only deleteRemovedFavorites clears it, and only for the ids it is
        // given.
        database.removeFavorite("14");
        assertEquals(Arrays.asList("16"), database.getFavoriteIds());
        assertEquals(Arrays.asList("14"), database.getRemovedFavoriteIds());

        database.deleteRemovedFavorites(Arrays.asList("14"));
        assertTrue(database.getRemovedFavoriteIds().isEmpty());
        assertEquals(Arrays.asList("16"), database.getFavoriteIds());
        assertTrue(database.getFavoriteRecords().size() == 1);
    }

    @Test
    public void savesListsSearchesUpdatesAndDeletesAChecklist() {
        // Hotspots match on partial text, and the first hit supplies the hotspot code.
        Location hotspot = database.searchHotspots("mum").get(0);
        // Local id -1 and server id "-1" mark a checklist that is not stored yet and has no server
        // copy; insertChecklist returns the new local id used below.
        Checklist checklist = new Checklist(-1, "-1", hotspot.getHotspotCode(), "2024-05-01", "morning walk");
        long id = database.insertChecklist(checklist, Arrays.asList(
                new SightingRecord(0, "14", "", "", 3, "pair", false),
                new SightingRecord(0, "16", "", "", 10, "", false)));

        List<Checklist> checklists = database.getChecklists();
        assertEquals(1, checklists.size());
        assertEquals(hotspot.getName(), checklists.get(0).getLocation().getName());
        // The checklist count is the number of its sightings, here two.
        assertEquals(2, checklists.get(0).getCount());
        assertEquals("-1", checklists.get(0).getChecklistId());
        assertEquals(1, database.searchChecklists("morning").size());
        assertTrue(database.searchChecklists("evening").isEmpty());
        List<SightingRecord> sightings = database.getSightings(String.valueOf(id));
        // Sightings are joined to record names and come back in insertion order, so record 14 is
        // first.
        assertEquals("Common Myna", sightings.get(0).getName());
        assertEquals(3, sightings.get(0).getCount());

        Checklist edited = new Checklist(id, "-1", hotspot.getHotspotCode(), "2024-05-02", "evening walk");
        // The update swaps in the new sighting list, after which the first sighting belongs to
        // record 18.
        assertTrue(database.updateChecklist(edited, Arrays.asList(new SightingRecord(0, "18", "", "", 1, "", false))));
        assertEquals(1, database.searchChecklists("evening").size());
        assertEquals(Arrays.asList("18"), Arrays.asList(database.getSightings(String.valueOf(id)).get(0).getRecordId()));

        database.storeChecklistServerId(id, "501");
        assertTrue(database.hasChecklistServerId("501"));
        // Deleting a checklist that has a server id leaves that id on the deleted list until
        // purgeDeletedChecklists is handed the deleted local ids.
        database.deleteChecklist(id);
        assertTrue(database.getChecklists().isEmpty());
        assertEquals(Arrays.asList("501"), database.getDeletedChecklistServerIds());
        database.purgeDeletedChecklists(database.getDeletedChecklistIds());
        assertTrue(database.getDeletedChecklistServerIds().isEmpty());
        assertFalse(database.hasChecklistServerId("501"));
    }

    @Test
    public void wizardFilterFindsRecordsBySizeAndColours() {
        BirdQuery query = new BirdQuery();
        query.setSize("SPARROW_SIZED_OR_SMALLER");
        query.setColors(Arrays.asList("BROWN", "GRAY"));
        assertEquals(Arrays.asList("11", "12"), ids(database.getRecordsByWizardFilter(query)));

        query.setColors(Arrays.asList("GREEN"));
        // Green matches no small record, so the result is an empty list, not null.
        assertTrue(database.getRecordsByWizardFilter(query).isEmpty());
    }

    @Test
    public void randomFactsCycleWithoutRepeats() {
        Set<String> facts = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            Credit credit = database.getRandomRecordFact();
            assertNotNull(credit);
            // Eight calls give eight different facts, and the ninth call still returns one.
            assertTrue(facts.add(credit.getFact()));
        }
        assertNotNull(database.getRandomRecordFact());
    }

    @Test
    public void randomWidgetRecordsCycleWithoutRepeatsThenStartOver() {
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            BirdRecord record = database.getRandomWidgetRecord(Language.HINDI);
            assertNotNull(record);
            assertTrue(shown.add(record.getId()));
        }
        // The four Hindi widget records are each returned once before any repeats, and a fifth
        // call starts the cycle over.
        assertEquals(new HashSet<>(Arrays.asList("11", "14", "16", "22")), shown);
        assertNotNull(database.getRandomWidgetRecord(Language.HINDI));
    }

    @Test
    public void listsRegionalNamesForALanguage() {
        List<LanguageBird> names = database.getRegionalNames(Language.HINDI);
        assertEquals(5, names.size());
        assertFalse(database.getRegionalNamesForRecord(Language.TAMIL, "Common Myna").isEmpty());
        LanguageBird first = database.getRegionalNamesFiltered(Language.TAMIL, "Myna").get(0);
        assertEquals("14", first.getRecordId());
    }

    @Test
    public void listsARecordsContributorsWithoutThePlaceholder() {
        List<Species> contributors = database.getContributorsByIds(database.getContributorIdsForRecord("11"));
        List<String> codes = new ArrayList<>();
        for (Species species : contributors) {
            codes.add(species.getId());
        }
        // Contributors 2 and 3 come first for every record, followed by the record's own
        // contributors; record 25 has none of its own.
        assertEquals(Arrays.asList("2", "3", "101", "102"), codes);
        assertEquals(2, database.getContributorsByIds(database.getContributorIdsForRecord("25")).size());
        // no contributor row at all: only the two creators
        assertEquals(2, database.getContributorsByIds(Arrays.asList("999")).size());
    }

    @Test
    public void findsNearbyHotspotsWithinARadius() {
        List<String> names = new ArrayList<>();
        // Three hotspots fall inside radius 5000 around this point and come back in this order; at
        // radius 100 none are returned.
        for (Location location : database.getNearbyHotspots(new LatLng(19.0760, 72.8777), 5000)) {
            names.add(location.getName());
        }
        assertEquals(Arrays.asList("Mahim Nature Park", "Sewri Mudflats", "Mithi River Mangroves"), names);
        assertTrue(database.getNearbyHotspots(new LatLng(19.0760, 72.8777), 100).isEmpty());
    }

    @Test
    public void theStoreWorksAgainAfterTheAssetIsCopiedOver() throws Exception {
        database.addFavorite("14");
        // The asset is copied over the open store after a write. The store must still count 21
        // records and accept new favourites.
        database.copyDatabase();
        assertEquals(21, database.countRecords());
        database.addFavorite("16");
        assertTrue(database.getFavoriteIds().contains("16"));
        // An unknown record id with an empty file name gives null, not an exception.
        assertNull(database.getCallByRecordAndFile("99", ""));
    }
}
