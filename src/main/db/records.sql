-- Bundled sample database: scripts/build-resources.sh runs
-- `sqlite3 target/assets/db/records.sqlite < src/main/db/records.sql` to make the asset db/records.sqlite.
-- The user tables of RecordStore (favourites, checklists, sightings, picks, call data) are not made here.
PRAGMA page_size = 1024;
PRAGMA user_version = 2;
BEGIN;
CREATE TABLE android_metadata(locale TEXT);
INSERT INTO android_metadata VALUES('en_US');

CREATE TABLE galleries(categoryid INTEGER PRIMARY KEY, categoryname TEXT, recordcount INTEGER DEFAULT 0);
INSERT INTO galleries(categoryid, categoryname) VALUES
(1,'Birds of Prey'),(2,'Waterbirds'),(3,'Songbirds'),(4,'Pigeons and Doves'),(5,'Parrots'),(6,'Ground Birds'),(7,'Swifts');

CREATE TABLE records(recordid INTEGER PRIMARY KEY, categoryid INTEGER, recordname TEXT, scientificname TEXT,
 alternatename TEXT, acronym TEXT, conservationstatus TEXT, populationtrend TEXT, contributorcount INTEGER DEFAULT 0,
 info TEXT, weburl TEXT, sexes TEXT, sexualdiff TEXT, facts TEXT, threats TEXT, habitat TEXT, food TEXT,
 migratorystatus TEXT, videoid TEXT, relatedrecords TEXT, visibilitystatus TEXT, nestingperiod TEXT, size TEXT,
 length TEXT, wildlifeschedule TEXT, sciorder TEXT, family TEXT, parentid INTEGER DEFAULT 0);
INSERT INTO records VALUES
(11,3,'House Sparrow','Passer domesticus','Common Sparrow, Gauraiya','HOSP','LC','Decreasing',0,'Small stout bird that lives close to people','/birds/house-sparrow','Different','Male has a grey crown and a black bib; female is plain brown','<li>Nests in holes in buildings</li><li>Takes dust baths</li>','Loss of nesting sites in modern buildings','Towns, villages and farmland','Seeds, Grains, Insects, Caterpillars','Resident','ytHOSP00001,ytHOSP00002','12,13','Common','March to August','Sparrow','14-16','Schedule IV','Passeriformes','Passeridae',0),
(12,3,'Indian House Sparrow','Passer domesticus indicus','Indian Sparrow','IHSP','LC','Decreasing',0,'Subspecies of the House Sparrow found across India','/birds/indian-house-sparrow','Different','Male has a bright chestnut nape','<li>Most common sparrow of Indian towns</li>','Fewer insects for the young','Towns and villages','Seeds, Grains, Insects','Resident','ytIHSP00001','11','Common','March to July','Sparrow','14-15','Schedule IV','Passeriformes','Passeridae',11),
(13,3,'Eurasian Tree Sparrow','Passer montanus','Tree Sparrow','EUTS','LC','Stable',0,'Sparrow with a chestnut crown and a black cheek spot','/birds/eurasian-tree-sparrow','Alike','None','<li>Both sexes look the same</li>','Use of pesticides','Hill towns and cultivation','Seeds, WeedSeeds, Insects','Resident','ytEUTS00001','11','Uncommon','April to July','Sparrow','12-14','Schedule IV','Passeriformes','Passeridae',0),
(14,3,'Common Myna','Acridotheres tristis','Indian Myna','COMY','LC','Increasing',0,'Brown bird with a yellow eye patch and yellow legs','/birds/common-myna','Alike','None','<li>Walks rather than hops</li><li>Mimics other sounds</li>','None known','Gardens, towns and farmland','Insects, Fruits, Garbage, Grains','Resident','ytCOMY00001','15','Common','April to August','Myna','23-26','Schedule IV','Passeriformes','Sturnidae',0),
(15,3,'Red-vented Bulbul','Pycnonotus cafer','Bulbul','RVBU','LC','Increasing',0,'Dark crested bird with a red patch under the tail','/birds/red-vented-bulbul','Alike','None','<li>Often seen in pairs</li>','Trapping for the pet trade','Gardens and scrub','Fruits, Berries, Nectar, Insects','Resident','ytRVBU00001','14','Common','February to June','Bulbul','19-21','Schedule IV','Passeriformes','Pycnonotidae',0),
(16,4,'Rock Pigeon','Columba livia','Blue Rock Pigeon, Rock Dove','ROPI','LC','Stable',0,'Grey pigeon with two dark wing bars','/birds/rock-pigeon','Alike','None','<li>Finds its way home over long distances</li>','None known','Cliffs, towns and grain markets','Seeds, Grains, Cereals','Resident','ytROPI00001','17','Common','All year','Pigeon','31-34','Schedule IV','Columbiformes','Columbidae',0),
(17,4,'Spotted Dove','Spilopelia chinensis','Spotted-necked Dove','SPDO','LC','Stable',0,'Brown dove with a black and white spotted collar','/birds/spotted-dove','Alike','None','<li>Coos softly from trees</li>','None known','Gardens and open woodland','Seeds, GrassSeeds, Grains','Resident','ytSPDO00001','16','Common','All year','Between Myna and Pigeon','28-32','Schedule IV','Columbiformes','Columbidae',0),
(18,1,'Black Kite','Milvus migrans','Pariah Kite','BLKI','LC','Unknown',0,'Dark brown raptor with a forked tail','/birds/black-kite','Alike','None','<li>Soars over cities in large numbers</li>','Poisoning and kite strings','Towns, rubbish dumps and rivers','SmallMammals, Fish, Carrion, Garbage, Reptiles','Resident','ytBLKI00001','19','Common','September to April','Kite','55-60','Schedule IV','Accipitriformes','Accipitridae',0),
(19,1,'Indian Vulture','Gyps indicus','Long-billed Vulture','INVU','CR','Decreasing',0,'Large brown vulture with a pale bill','/birds/indian-vulture','Alike','None','<li>Nests on cliffs</li><li>Eats carcasses</li>','Veterinary drugs in carcasses','Cliffs and open country','Carrion','Resident','ytINVU00001','18','Rare','November to March','Vulture','80-95','Schedule I','Accipitriformes','Accipitridae',0),
(20,2,'Sarus Crane','Antigone antigone','Sarus','SACR','VU','Decreasing',0,'Tallest flying bird, grey with a red head','/birds/sarus-crane','Alike','Male is a little larger','<li>Pairs dance and call together</li>','Loss of wetlands','Wetlands and paddy fields','AquaticPlants, Grains, Insects, Frogs, Snails','Resident','ytSACR00001','21','Uncommon','July to October','Larger than Vulture','150-176','Schedule IV','Gruiformes','Gruidae',0),
(21,2,'Little Egret','Egretta garzetta','Egret','LIEG','LC','Increasing',0,'White heron with a black bill and yellow feet','/birds/little-egret','Alike','None','<li>Stirs the water with its feet</li>','Loss of wetlands','Lakes, rivers and coasts','Fish, Frogs, Crustaceans, AquaticInsects','Local Migrant','ytLIEG00001','20','Common','June to September','Egret','55-65','Schedule IV','Pelecaniformes','Ardeidae',0),
(22,5,'Rose-ringed Parakeet','Psittacula krameri','Ring-necked Parakeet','RRPA','LC','Increasing',0,'Green parrot with a red bill and a long tail','/birds/rose-ringed-parakeet','Different','Male has a black and pink neck ring','<li>Nests in tree holes</li>','Trapping for the pet trade','Gardens, farmland and woodland','Fruits, Seeds, Nectar, Buds','Resident','ytRRPA00001','14','Common','December to June','Smaller than House Crow','40-42','Schedule IV','Psittaciformes','Psittaculidae',0),
(23,6,'Great Indian Bustard','Ardeotis nigriceps','Godawan','GIBU','CR','Decreasing',0,'Very large ground bird of dry grassland','/birds/great-indian-bustard','Different','Male is much larger with a black breast band','<li>One of the heaviest flying birds</li>','Power lines and loss of grassland','Dry grassland','Insects, Grasshoppers, Lizards, Seeds, SmallMammals','Resident','ytGIBU00001','24','Rare','March to September','Larger than Vulture','92-122','Schedule I','Otidiformes','Otididae',0),
(24,6,'Grey Francolin','Ortygornis pondicerianus','Grey Partridge','GRFR','LC','Stable',0,'Barred brown partridge of dry open country','/birds/grey-francolin','Alike','Male has spurs','<li>Calls loudly at dawn</li>','Hunting','Dry scrub and farmland','Seeds, Grains, Insects, Termites','Resident','ytGRFR00001','23','Common','March to October','Partridge','29-33','Schedule IV','Galliformes','Phasianidae',0),
(25,7,'Swiftlet','Aerodramus','Cave Swiftlet','SWIF','DD','Unknown',0,'Small dark swift that nests in caves','/birds/swiftlet','Alike','None','<li>Finds its way in dark caves by clicking</li>','Collection of nests','Caves and coastal cliffs','Insects','Resident','ytSWIF00001','25','Uncommon','April to June','Sparrow','10-12','Schedule IV','Apodiformes','Apodidae',0),
(26,1,'Forest Owlet','Athene blewitti','Forest Spotted Owlet','FOOW','EN','Decreasing',0,'Small owl of dry forest, active by day','/birds/forest-owlet','Alike','None','<li>Was thought extinct for over a century</li>','Loss of dry forest','Dry deciduous forest','Lizards, Rodents, Insects, SmallBirds','Resident','ytFOOW00001','26','Rare','October to May','Myna','20-23','Schedule I','Strigiformes','Strigidae',0),
(27,2,'Painted Stork','Mycteria leucocephala','Painted Stork','PAST','NT','Decreasing',0,'White stork with pink wings and a yellow bill','/birds/painted-stork','Alike','None','<li>Nests in large colonies</li>','Drainage of wetlands','Lakes and marshes','Fish, Frogs, Snakes, Crustaceans','Local Migrant','ytPAST00001','21','Uncommon','August to March','Vulture','93-102','Schedule IV','Ciconiiformes','Ciconiidae',0),
(28,3,'House Crow','Corvus splendens','Indian House Crow, Grey-necked Crow','HOCR','LC','Stable',0,'Black crow with a grey neck','/birds/house-crow','Alike','None','<li>Lives near people everywhere</li>','None known','Towns and villages','Garbage, Insects, Eggs, Grains, Carrion','Resident','ytHOCR00001','14','Common','April to June','House Crow','40-43','Schedule V','Passeriformes','Corvidae',0),
(29,3,'Purple Sunbird','Cinnyris asiaticus','Sunbird','PUSU','LC','Increasing',0,'Tiny nectar feeder; the male is glossy purple','/birds/purple-sunbird','Different','Male is glossy purple; female is olive above and yellowish below','<li>Hovers briefly at flowers</li>','None known','Gardens and dry woodland','Nectar, Insects, Spiders','Resident','ytPUSU00001','15','Common','March to June','Sparrow','10-11','Schedule IV','Passeriformes','Nectariniidae',0),
(30,2,'Northern Shoveler','Spatula clypeata','Shoveler','NSHO','LC','Decreasing',0,'Duck with a large spoon-shaped bill','/birds/northern-shoveler','Different','Male has a green head; female is mottled brown','<li>Sieves food from the water surface</li>','Hunting and loss of wetlands','Lakes and marshes','AquaticPlants, Seeds, AquaticInsects, Snails','Winter Visitor','ytNSHO00001','21','Common','Breeds outside India','Duck','44-52','Schedule IV','Anseriformes','Anatidae',0),
(31,2,'Indian Pond Heron','Ardeola grayii','Paddybird','INPH','LC','Stable',0,'Brown heron that shows white wings in flight','/birds/indian-pond-heron','Alike','None','<li>Waits motionless at the water edge</li>','None known','Ponds, ditches and paddy fields','Fish, Frogs, Crustaceans, Insects','Resident','ytINPH00001','21','Common','May to September','Larger than House Crow','42-45','Schedule IV','Pelecaniformes','Ardeidae',0);
UPDATE galleries SET recordcount = (SELECT COUNT(1) FROM records r WHERE r.categoryid = galleries.categoryid);

CREATE TABLE staterecords(statename TEXT, statetype TEXT, recordid TEXT, recordname TEXT, isavailable TEXT NOT NULL);
INSERT INTO staterecords VALUES
('Andhra Pradesh','State','22','Rose-ringed Parakeet','yes'),('Bihar','State','11','House Sparrow','yes'),
('Jharkhand','State','0','Asian Koel','no'),('Maharashtra','State','0','Yellow-footed Green Pigeon','no'),
('Rajasthan','State','23','Great Indian Bustard','yes'),('Uttar Pradesh','State','20','Sarus Crane','yes'),
('Chandigarh','UT','0','Indian Grey Hornbill','no'),('Delhi','UT','11','House Sparrow','yes');

CREATE TABLE hotspots(hotspotid TEXT PRIMARY KEY, name TEXT, abbrv TEXT, province TEXT, county TEXT, latitude REAL, longitude REAL);
INSERT INTO hotspots VALUES
('L1001','Mahim Nature Park','MH','Maharashtra','Mumbai',19.08,72.88),
('L1002','Sewri Mudflats','MH','Maharashtra','Mumbai',19.09,72.89),
('L1003','Mithi River Mangroves','MH','Maharashtra','Mumbai',19.045,72.87),
('L1004','Sanjay Gandhi National Park','MH','Maharashtra','Mumbai Suburban',19.2147,72.9106),
('L1005','Bhigwan Wetland','MH','Maharashtra','Pune',18.31,74.76),
('L1006','Okhla Bird Sanctuary','DL','Delhi','South East Delhi',28.56,77.3),
('L1007','Yamuna Biodiversity Park','DL','Delhi','North Delhi',28.6,77.23);
CREATE VIEW v_hotspots AS SELECT hotspotid, name, abbrv, province, county, latitude, longitude FROM hotspots;

CREATE VIEW v_checklistrecords AS SELECT recordid, categoryid, recordname, scientificname, 'true' AS showthumbnail,
 alternatename, lower(replace(recordname, '-', ' ')) AS temp_recordname,
 lower(replace(alternatename, '-', ' ')) AS temp_alternatename, acronym FROM records;
CREATE VIEW v_widgetphotos AS SELECT recordid AS photoid, recordid, recordid || '.jpg' AS filename FROM records;

-- Contributor 0 stands for the creators: lowest sortorder, linked to every record, dropped by the app's readers.
CREATE TABLE contributors(contributorid INTEGER PRIMARY KEY, contributorname TEXT, address TEXT, contributorpage TEXT,
 recordcount INTEGER DEFAULT 0, level TEXT, sortorder INTEGER);
INSERT INTO contributors VALUES
(0,'Field Guide Team','Springfield, ST','',0,'creator',0),
(101,'Asha Kulkarni','Pune, Maharashtra','/contributors/asha-kulkarni',0,'Gold',1),
(102,'Ravi Menon','Kochi, Kerala','/contributors/ravi-menon',0,'Silver',2),
(103,'Meera Das','Guwahati, Assam','/contributors/meera-das',0,'Bronze',3),
(104,'Imran Shaikh','Bhopal, Madhya Pradesh','/contributors/imran-shaikh',0,'Bronze',3);
CREATE TABLE recordcontributions(contributorid INTEGER, recordid INTEGER);
INSERT INTO recordcontributions SELECT 0, recordid FROM records;
INSERT INTO recordcontributions VALUES
(101,11),(101,13),(101,14),(101,15),(101,18),(101,21),(102,11),(102,16),(102,17),(102,22),(103,19),(103,23),(104,20);
UPDATE contributors SET recordcount = (SELECT COUNT(1) FROM recordcontributions c
 WHERE c.contributorid = contributors.contributorid) WHERE contributorid <> 0;
UPDATE records SET contributorcount = (SELECT COUNT(1) FROM recordcontributions c
 WHERE c.recordid = records.recordid AND c.contributorid <> 0);

CREATE TABLE recordfacts(factid INTEGER PRIMARY KEY, recordid INTEGER, fact TEXT);
INSERT INTO recordfacts VALUES
(1,11,'A House Sparrow can fly at about 40 km an hour.'),(2,11,'Sparrows take dust baths to keep their feathers clean.'),
(3,14,'The Common Myna can mimic many sounds, even car alarms.'),(4,16,'Rock Pigeons find their way home over hundreds of kilometres.'),
(5,19,'Vultures keep the land clean by eating carcasses.'),(6,20,'The Sarus Crane is the tallest flying bird in the world.'),
(7,22,'Rose-ringed Parakeets can live for more than 20 years.'),(8,23,'The Great Indian Bustard is one of the heaviest flying birds.');

CREATE TABLE recordcalls(recordid INTEGER, comment TEXT, filename TEXT, duration TEXT, filesize TEXT);
INSERT INTO recordcalls VALUES
(11,'Song','house-sparrow-song.mp3','00:24','190 KB'),(11,'Alarm call','house-sparrow-alarm.mp3','00:09','75 KB'),
(14,'Calls','common-myna-calls.mp3','00:31','245 KB'),(15,'Song','red-vented-bulbul-song.mp3','00:18','140 KB'),
(18,'Whistle','black-kite-whistle.mp3','00:12','96 KB');

CREATE TABLE regionalnames(recordid INTEGER, regionalname TEXT, language TEXT);
INSERT INTO regionalnames VALUES
(11,'चिमणी','marathi'),(14,'साळुंकी','marathi'),(16,'पारवा','marathi'),(22,'पोपट','marathi'),
(11,'गौरैया','hindi'),(11,'चिड़िया','hindi'),(14,'मैना','hindi'),(16,'कबूतर','hindi'),(22,'तोता','hindi'),
(11,'चटकः','sanskrit'),(14,'सारिका','sanskrit'),(16,'कपोतः','sanskrit'),(22,'शुकः','sanskrit'),
(11,'ચકલી','gujarati'),(14,'કાબર','gujarati'),(16,'કબૂતર','gujarati'),(22,'પોપટ','gujarati'),
(11,'চড়ুই','bengali'),(14,'শালিক','bengali'),(16,'পায়রা','bengali'),(22,'টিয়া','bengali'),
(11,'ಗುಬ್ಬಚ್ಚಿ','kannada'),(14,'ಗೊರವಂಕ','kannada'),(16,'ಪಾರಿವಾಳ','kannada'),(22,'ಗಿಳಿ','kannada'),
(11,'ঘৰচিৰিকা','assamese'),(14,'শালিকা','assamese'),(16,'পাৰ','assamese'),(22,'ভাটৌ','assamese'),
(11,'गौरैया','bhojpuri'),(14,'मैना','bhojpuri'),(16,'परेवा','bhojpuri'),(22,'सुग्गा','bhojpuri'),
(11,'അങ്ങാടിക്കുരുവി','malayalam'),(14,'മൈന','malayalam'),(16,'പ്രാവ്','malayalam'),(22,'തത്ത','malayalam'),
(11,'भँगेरा','nepali'),(14,'रुपी','nepali'),(16,'परेवा','nepali'),(22,'सुगा','nepali'),
(11,'ଘରଚଟିଆ','oriya'),(14,'ଶାଳିଆ','oriya'),(16,'ପାରା','oriya'),(22,'ଶୁଆ','oriya'),
(11,'ਚਿੜੀ','punjabi'),(14,'ਗੁਟਾਰ','punjabi'),(16,'ਕਬੂਤਰ','punjabi'),(22,'ਤੋਤਾ','punjabi'),
(11,'சிட்டுக்குருவி','tamil'),(14,'மைனா','tamil'),(16,'புறா','tamil'),(22,'கிளி','tamil'),
(11,'పిచ్చుక','telugu'),(14,'గోరువంక','telugu'),(16,'పావురం','telugu'),(22,'చిలుక','telugu');

-- Widget tables: one row per record of the language, with its first regional name.
CREATE VIEW widget_source AS SELECT r.language, r.recordid, b.scientificname, b.habitat, r.regionalname
 FROM regionalnames r INNER JOIN records b ON b.recordid = r.recordid
 WHERE r.rowid IN (SELECT MIN(rowid) FROM regionalnames GROUP BY recordid, language);
CREATE TABLE widgetrecords_marathi AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'marathi';
CREATE TABLE widgetrecords_hindi AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'hindi';
CREATE TABLE widgetrecords_sanskrit AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'sanskrit';
CREATE TABLE widgetrecords_gujarati AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'gujarati';
CREATE TABLE widgetrecords_bengali AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'bengali';
CREATE TABLE widgetrecords_kannada AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'kannada';
CREATE TABLE widgetrecords_assamese AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'assamese';
CREATE TABLE widgetrecords_bhojpuri AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'bhojpuri';
CREATE TABLE widgetrecords_malayalam AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'malayalam';
CREATE TABLE widgetrecords_nepali AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'nepali';
CREATE TABLE widgetrecords_oriya AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'oriya';
CREATE TABLE widgetrecords_punjabi AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'punjabi';
CREATE TABLE widgetrecords_tamil AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'tamil';
CREATE TABLE widgetrecords_telugu AS SELECT recordid, scientificname, habitat, regionalname FROM widget_source WHERE language = 'telugu';
DROP VIEW widget_source;

-- ID wizard full-text tables. Size words: sparrow, sparrow plus, myna, myna plus, housecrow minus, housecrow,
-- housecrow plus, vulture, vulture plus and the reference birds (bulbul, pigeon, partridge, kite, duck, egret). "plus" and "minus"
-- appear only in size phrases.
CREATE VIRTUAL TABLE records_size_color USING fts4(recordid, size, colors);
INSERT INTO records_size_color VALUES
('11','sparrow','brown chestnut gray black white'),('12','sparrow','brown chestnut gray black white'),
('13','sparrow','chestnut brown white black'),('14','myna','brown black yellow white'),
('15','sparrow plus bulbul','blackish brown red white'),('16','myna plus pigeon','gray grey greenish purple'),
('17','myna plus','brown pink gray black white'),('18','kite','brown blackish rufous'),
('19','vulture','brown buff white'),('20','vulture plus','gray red white'),('21','egret','white'),
('22','housecrow minus','green yellowish black pink'),('23','vulture plus','brown buff white black'),
('24','partridge','brown buff gray rufous orange'),('25','sparrow','blackish grayish'),('26','myna','brown white'),
('27','vulture','white black pink'),('28','housecrow','gray black'),
('29','sparrow','purple blue black olive yellowish'),('30','duck','green white chestnut brown blue'),('31','housecrow plus','brown buff white');
CREATE VIRTUAL TABLE records_bill_color USING fts4(recordid, shape, colors);
INSERT INTO records_bill_color VALUES
('11','cone','black brownish'),('12','cone','black brownish'),('13','cone','black'),('14','all purpose','yellow'),
('15','all purpose','black'),('16','all purpose','gray'),('17','all purpose','black'),('18','hooked','black'),
('19','hooked','gray whitish'),('20','dagger','gray'),('21','dagger','black'),('22','hooked','red'),
('23','all purpose','gray'),('24','all purpose','black'),('25','specialized','black'),('26','hooked','yellow'),
('27','curved','yellow'),('28','all purpose','black'),('29','needle','black'),('30','spatulate','black orange'),
('31','dagger','yellow black');
CREATE VIRTUAL TABLE records_leg_color USING fts4(recordid, colors);
INSERT INTO records_leg_color VALUES
('11','pink brown'),('12','pink brown'),('13','brown'),('14','yellow'),('15','black'),('16','red pink'),
('17','red'),('18','yellow'),('19','gray black'),('20','red pink'),('21','black yellow'),('22','gray bluish'),
('23','yellowish whitish'),('24','red'),('25','black'),('26','yellow'),('27','pink'),('28','black'),('29','black'),('30','orange'),('31','olive green');

-- Announcements (RecordStore keeps them here). Rows 2, 3, 5 and 8 are the duplicates that
-- RecordDatabase.removeDuplicateAnnouncements deletes.
CREATE TABLE photolocations(id INTEGER PRIMARY KEY AUTOINCREMENT, title, message, timestamp, weburl, imageurl,
 source, type, expirationdate, isread INTEGER DEFAULT 0, image BLOB);
INSERT INTO photolocations(id, title, message, timestamp, weburl, imageurl, source, type, expirationdate, isread) VALUES
(1,'Pangolin - World''s most trafficked animal!','Learn why the pangolin needs protection.','2024-02-17 10:00:00','','','','info','2030-12-31 23:59:59',0),
(2,'Pangolin - World''s most trafficked animal!','Learn why the pangolin needs protection.','2024-02-18 10:00:00','','','','info','2030-12-31 23:59:59',0),
(3,'Mystical Pench','','2024-03-01 08:00:00','','','','photo','2030-12-31 23:59:59',0),
(4,'Mystical Pench','','2024-03-02 08:00:00','','','','photo','2030-12-31 23:59:59',0),
(5,'Son Ghanta - A rare spectacle within Western Ghats','A hornbill gathering in the hills.','2024-04-05 09:00:00','','','','photo','2030-12-31 23:59:59',0),
(6,'Son Ghanta - A rare spectacle within Western Ghats','A hornbill gathering in the hills.','2024-04-06 09:00:00','','','','photo','2030-12-31 23:59:59',0),
(7,'Welcome to the field guide','Browse birds, calls and facts.','2024-01-01 12:00:00','http://www.field-notes.example/about','','','info','2030-12-31 23:59:59',1),
(8,'Spring migration update','Waders are arriving at the coast.','2024-03-20 07:30:00','','','','info','2030-12-31 23:59:59',0),
(9,'Spring Migration Update','Waders are arriving at the coast.','2024-03-21 07:30:00','','','','info','2030-12-31 23:59:59',0);
COMMIT;
