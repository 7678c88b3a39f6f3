/*
 * A street car built from the library symbol "WvBugSymbol" and drawn with the sprite of that name.
 */
package app.street.vehicle

import app.street.StreetLife

class WvBugSymbol(streetLife: StreetLife) : Car(streetLife, "WvBugSymbol")
