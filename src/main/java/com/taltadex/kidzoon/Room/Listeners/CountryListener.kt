/*
 * Callbacks for receiving a country list, possibly null, and country clicks.
 */
package com.taltadex.kidzoon.Room.Listeners

import com.taltadex.kidzoon.models.Country

interface CountryListener {


    fun onGetAllCountries(
        countries: List<Country>?
    )

    fun onCountryClickListener(country: Country)

}
