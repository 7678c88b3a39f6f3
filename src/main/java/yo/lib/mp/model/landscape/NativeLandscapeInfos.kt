/*
 * Holds the built-in landscape definitions as text and registers them when asked. Each entry of a
 * private array wraps one JSON-style text. The text gives a name, an id, a pixel size, usually a
 * horizon level and pivot blocks, and sometimes extras such as a properties UI, an action list or
 * a water setup. load walks the array in order and turns each description into a LandscapeInfo. It
 * adjusts the trial settings for two ids and hands every result to LandscapeInfoCollection.
 * Nothing reaches the collection until load is called.
 */
package yo.lib.mp.model.landscape

import common.Config

/**
 * As a Kotlin object it has one instance, and its properties are initialized on first access, so
 * every load call reuses the same description objects from the array.
 */
object NativeLandscapeInfos {
    /**
     * Compile-time constant, so Kotlin inlines the value true wherever it is read instead of
     * looking it up at runtime.
     */
    const val IS_VILLAGE_ALPHA = true
    /**
     * Compile-time constant holding a relative path with no leading or trailing slash.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"
    private val DESCRIPTIONS = arrayOf(
        NativeLandscapeDescription(
            """
{
    name:"Classic", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Northfield Works
Art: Boris Kalm
Programming: Igor Varen"
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"450",
			y:"750"
		},
		undisclosedSize: {
			width:"310",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "480",
			y:"750"
        },
        undisclosedSize: {
            width:"520",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "navGraph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "showMoodIndicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            }
        ]
        ,
        "actions": [
            "#1",
            "#2",
            "#test_grandpa",
            "#test_grandma",
            "#test_dog",
            "#test_cat",
            "#test_horse",
            "#test_cow",
            "#kite",
            "@snowball",
            "@grandma_cat_play",
            "tractor",
            "patty_cake",
            "fish",
            "mona",
            "grandma",
            "cat",
            "dog",
            "dog_play",
            "cow",
            "horse",
            "cart",
            "#turns",
            "spade",
            "milk",
            "pig_chase",
            "snowman",
            "skating",
            "ski",
            "cup",
            "book",
            "sleigh",
            "workout",
            "yoga",
            "tree",
            "balalayka",
            "guitar",
            "artist",
            "bench",
            "swim",
            "duck",
            "tamburin",
            "bucket",
            "mushroom",
            "thinking",
            "sunbathe",
            "scythe",
            "axe"
        ],

about:"(C) Northfield Works
Art: Boris Kalm, Marta Lisova
Programming: Igor Varen"
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Northfield Works
Art: Olga Teren, Boris Kalm, Gleb Sorin, Marta Lisova
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Northfield Works
Art: Art: Nina Drozd, Roman T. Vesk
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}
""".trimIndent()
        ),


        NativeLandscapeDescription(
            """
{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "370",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Northfield Works
Art: Nina Drozd, Roman T. Vesk
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Northfield Works
Art: Boris Kalm, Denis Ulmer
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Northfield Works
Art: Denis Ulmer, Boris Kalm
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "566",
        "overlayCopyrightBar": "true",
        about: "(C) Northfield Works
Art: Olga Teren, Boris Kalm
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """
{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", 
   height: "1400", 
   horizonLevel: "795",
   "overlayCopyrightBar": "true",
   about: "(C) Northfield Works
Art: Olga Teren, Boris Kalm
Programming: Igor Varen",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}
""".trimIndent()
        ),

        NativeLandscapeDescription(
            """

{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Northfield Works",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}
""".trimIndent()
        ),
        NativeLandscapeDescription(
            """
{name: "Sky", type: "plugin", id: "com.yowindow.sky",
        width: "1280", height: "1280",
       "overlayCopyrightBar": "true",
   about: "(C) Northfield Works
Art: Boris Kalm
Programming: Igor Varen"
}
""".trimIndent()
        )
    )

    /**
     * Builds a fresh LandscapeInfo from each stored description on every call and puts each one
     * into LandscapeInfoCollection, so calling it twice hands the collection a second set of
     * objects with the same ids.
     */
    fun load() {
        // Iterates the fixed array in declaration order, so the Classic entry is put first and the
        // Sky entry last.
        for (description in DESCRIPTIONS) {
            // createInfo is called once per description per load call, so the overrides below
            // always act on the object that was just created.
            var info: LandscapeInfo = description.createInfo()
            // The Station entry gets a trial override applied after creation. This replaces
            // whatever createInfo derived from the description text.
            if ("com.yowindow.station" == info.id) {
                // The counter is set to 7 for this id.
                info.trialDaysCounter = 7
                // Turns the rewarded trial off for this id.
                info.rewardedTrial = false
            }
            // The Ocean entry gets the same two overrides as Station. It is checked with a
            // separate if, but an id can equal only one of these strings, so at most one branch
            // runs for each info.
            if ("com.yowindow.ocean" == info.id) {
                // Same value of 7 as the Station branch.
                info.trialDaysCounter = 7
                // Turns the rewarded trial off here as well, as for Station.
                info.rewardedTrial = false
            }
            // This branch runs only for the Village entry, whose id ends in village2; the Classic
            // entry's id com.yowindow.village does not match.
            if (info.id == "com.yowindow.village2") {
                // Only references Config; the value is not used
                Config
            }
            // This call comes after the overrides, so the info handed to the collection already
            // has its trial fields set for Station and Ocean.
            LandscapeInfoCollection.put(info)
        }
    }
}
