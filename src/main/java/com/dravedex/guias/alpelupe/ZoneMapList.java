/*
 * Builds the list of map zones for the running app, chosen by its package name. Most packages
 * match an exact name. The ruralmur/descubremurcia group matches on a suffix instead. A match adds
 * fixed zones, each with a display name, a drawable and an id string, and most groups then add a
 * closing zone last. A new list is built on every call, so callers may change it freely. An
 * unknown package, or the turalbur package, gets an empty list.
 */
package com.dravedex.guias.alpelupe;

import app.util.AppContext;

import android.content.Context;

import com.dravedex.guias.descubremurcia.R;

import java.util.ArrayList;
import java.util.Collections;

import model.Zone;

public class ZoneMapList {

    private static ZoneMapList instance = null;
    private Context context;
    private String packageName;

    private ZoneMapList() {
        context = AppContext.getContext();
        // The package name is cached once; later calls to getZones compare against this value.
        packageName = context.getPackageName();
    }

    public static ZoneMapList getInstance() {
        if (instance == null) {
            instance = new ZoneMapList();
        }
        return instance;
    }

    public ArrayList<Zone> getZones() {
        ArrayList<Zone> zones = new ArrayList<>();
        // Set by each branch that falls through to the shared append at the end. The branches that
        // return early never use it.
        Zone allZones;
        if (packageName.equals("com.dravedex.guias.jaenrural")) {
            zones.add(new Zone("P.N. Cazorla, Segura, Las Villas", R.drawable.mapa_jaenrural_cazorla, "3170"));
            zones.add(new Zone("P.N. Andújar - Despeñaperros", R.drawable.mapa_jaenrural_andujar, "3166"));
            zones.add(new Zone("Úbeda - Baeza - Sierra Mágina", R.drawable.mapa_jaenrural_ubedabaeza, "3149"));
            zones.add(new Zone("Sierra Sur de Jaén", R.drawable.mapa_jaenrural_sierrasur, "3133"));
            // The closing entry uses a localized "all zones" label and is added after the
            // individual zones.
            allZones = new Zone(context.getString(R.string.mapa_todas), R.drawable.mapa_jaenrural_todo, "2572");
        } else if (packageName.equals("com.dravedex.guias.arca") || packageName.equals("com.dravedex.guias.otea")) {
            zones.add(new Zone("Occidente", R.drawable.mapa_otea_occidente, "3118"));
            zones.add(new Zone("Central", R.drawable.mapa_otea_centro, "3102"));
            zones.add(new Zone("Oriente", R.drawable.mapa_otea_orienge, "3082"));
            allZones = new Zone(context.getString(R.string.mapa_todas), R.drawable.mapa_otea_todo, "3023");
        } else if (packageName.equals("com.dravedex.guias.subbetica")) {
            zones.add(new Zone("Almedinilla", R.drawable.mapa_subbetica_almedinilla, "3830"));
            zones.add(new Zone("Benamejí", R.drawable.mapa_subbetica_benameji, "3831"));
            zones.add(new Zone("Cabra", R.drawable.mapa_subbetica_cabra, "3832"));
            zones.add(new Zone("Carcabuey", R.drawable.mapa_subbetica_carcabuey, "3833"));
            zones.add(new Zone("Doña Mencia", R.drawable.mapa_subbetica_mencia, "3834"));
            zones.add(new Zone("Encinas Reales", R.drawable.mapa_subbetica_encinas, "3835"));
            zones.add(new Zone("Fuente Tojar", R.drawable.mapa_subbetica_fuentetojar, "3836"));
            zones.add(new Zone("Iznájar", R.drawable.mapa_subbetica_iznajar, "3837"));
            zones.add(new Zone("Lucena", R.drawable.mapa_subbetica_lucena, "3838"));
            zones.add(new Zone("Luque", R.drawable.mapa_subbetica_luque, "3839"));
            zones.add(new Zone("Palenciana", R.drawable.mapa_subbetica_palenciana, "3840"));
            zones.add(new Zone("Priego de Córdoba", R.drawable.mapa_subbetica_priego, "3841"));
            zones.add(new Zone("Rute", R.drawable.mapa_subbetica_rute, "3842"));
            // In this branch the closing entry is an ordinary named place, not an "all zones" map,
            // so the list ends with it.
            allZones = new Zone("Zuheros", R.drawable.mapa_subbetica_zuheros, "3843");
        } else if (packageName.equals("com.dravedex.guias.cuenca")) {
            zones.add(new Zone("La Capital", R.drawable.mapa_cuenca_capital, "3651"));
            zones.add(new Zone("La Manchuela", R.drawable.mapa_cuenca_manchuela, "3828"));
            zones.add(new Zone("La Mancha", R.drawable.mapa_cuenca_mancha, "3827"));
            zones.add(new Zone("La Alcarria", R.drawable.mapa_cuenca_alcarria, "3826"));
            zones.add(new Zone("La Serranía", R.drawable.mapa_cuenca_serrania, "3825"));
            allZones = new Zone(context.getString(R.string.mapa_todas), R.drawable.mapa_cuenca_todo, "3650");
        } else if (packageName.equals("com.dravedex.guias.guadalajara")) {
            zones.add(new Zone("La Alcarria", R.drawable.mapa_guadalajara_alcarria, "3848"));
            zones.add(new Zone("La Campiña", R.drawable.mapa_guadalajara_campina, "3849"));
            zones.add(new Zone("Las Serranías", R.drawable.mapa_guadalajara_serranias, "3850"));
            zones.add(new Zone("Señorío de Molina", R.drawable.mapa_guadalajara_senorio, "3851"));
            allZones = new Zone(context.getString(R.string.mapa_todas), R.drawable.mapa_guadalajara_todo, "3847");
        } else if (packageName.equals("com.dravedex.guias.turalbur")) {
            // Returns an empty list on purpose, so callers must handle a package that has no
            // zones.
            return zones;
        } else if (packageName.endsWith("ruralmur") || packageName.endsWith("descubremurcia")) {
            zones.add(new Zone("Nororeste", R.drawable.mapa_ruralmur_nororeste, "3871"));
            zones.add(new Zone("Altiplano", R.drawable.mapa_ruralmur_altiplano, "3869"));
            zones.add(new Zone("Valle de Ricote", R.drawable.mapa_ruralmur_valledericote, "3870"));
            zones.add(new Zone("Sierra Espuña", R.drawable.mapa_ruralmur_sierraespuna, "3872"));
            zones.add(new Zone("Huerta de Murcia", R.drawable.mapa_ruralmur_huertamurcia, "3873"));
            zones.add(new Zone("Valle del Guadalentín", R.drawable.mapa_ruralmur_valleguadalentin, "3874"));
            zones.add(new Zone("Cartagena y Mar Menor", R.drawable.mapa_ruralmur_cartagenamarmenor, "3875"));
            // Sorted by name, so the list runs Altiplano, Cartagena y Mar Menor, Huerta de Murcia,
            // Nororeste, Sierra Espuña, Valle de Ricote, Valle del Guadalentín. "Valle de " sorts
            // before "Valle del" because a space comes before 'l'.
            Collections.sort(zones, (Object a, Object b) -> compareByName(a, b));
            return zones;
        } else if (packageName.equals("com.dravedex.guias.valledericote")) {
            zones.add(new Zone("Abarán", R.drawable.mapa_valledericote_abaran, "4240"));
            zones.add(new Zone("Blanca", R.drawable.mapa_valledericote_blanca, "3883"));
            zones.add(new Zone("Ojós", R.drawable.mapa_valledericote_ojos, "4237"));
            zones.add(new Zone("Ricote", R.drawable.mapa_valledericote_ricote, "4236"));
            zones.add(new Zone("Ulea", R.drawable.mapa_valledericote_ulea, "4239"));
            allZones = new Zone("Villanueva del Río Segura", R.drawable.mapa_valledericote_villanueva, "4238");
        } else
            return zones;

        // Reached only from branches that assigned allZones, so it is always the last element.
        zones.add(allZones);
        return zones;
    }

    private static int compareByName(Object a, Object b) {
        // String.compareTo compares UTF-16 code units, so it is case-sensitive, and accented
        // letters sort after every unaccented ASCII letter.
        return (((Zone) a).getName().compareTo(((Zone) b).getName()));
    }
}
