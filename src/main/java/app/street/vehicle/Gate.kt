package app.street.vehicle

import app.street.StreetLife

/** A gate carried along the street like a car. */
class Gate(streetLife: StreetLife) : Car(streetLife, "GateSymbol")
