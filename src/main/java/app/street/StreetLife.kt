/*
 * Lets app.street code, such as StreetFactory, use app.streetlife's StreetLife without importing
 * it.
 */
package app.street

typealias StreetLife = app.streetlife.StreetLife
