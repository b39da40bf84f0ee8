/*
 * Names three sort options: NAME, NEWEST and FREQUENCY.
 */
package br.com.drabemex.app.ui.main

enum class RadioSort { NAME, NEWEST, FREQUENCY }
