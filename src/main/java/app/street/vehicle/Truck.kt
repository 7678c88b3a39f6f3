/*
 * A street car built from the library symbol "TruckSymbol" and drawn with the sprite of that name.
 */
package app.street.vehicle

import app.street.StreetLife

class Truck(streetLife: StreetLife) : Car(streetLife, "TruckSymbol")
