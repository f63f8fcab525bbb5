/*
 * Fixed sample catalogue of ten songs held in three parallel static arrays. Entries at the same
 * index describe one song: its album image address, its title and its performer. SongListProvider
 * reads them by index to build picker items, so the arrays must stay in the same order. None may
 * be shorter than albumUrls, which sets the loop length there.
 */
package com.talleria.rbtpicker.provider;

public class DummySongs {

    /**
     * Album cover image addresses, one per song. This array's length decides how many songs
     * getSongs produces. Adding an entry here without matching entries in the other two arrays
     * makes getSongs throw ArrayIndexOutOfBoundsException.
     */
    public static final String[] albumUrls = new String[]{"http://turkcellmuzik.sysabex.com.tr/albumimages/320/NG/1V/NG1VY1VkcHMyenQ3VWRGbjc0cnQxdz09.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/SX/A0/SXA0NFlxSVdPeTRScGhRaTc3U2Q0QT09.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/N0/9r/N09rRytKUDlPOEJSL0o4cU5YYStiQT09.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/OD/Y5/ODY5NzQwNzA1ODMxOA==.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/OD/g3/ODg3ODQ1MDQxMTEx.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/OD/Y4/ODY4MDk0ODAwMDQzNA==.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/b3/F1/b3F1TWJwbk5TQlVlQ21Lakc5MXdzQT09.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/U3/VJ/U3VJQ3F2cU5HelNoSTd0ai9RZlFTdz09.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/aj/B6/ajB6bEoxVlRKS05SN0hwZHlnZlJ5UT09.jpg",
                                                          "http://turkcellmuzik.sysabex.com.tr/albumimages/320/Nn/hx/NnhxdXNoczYrbzk0THlSeUVxcEN2dz09.jpg"};


    public static final String[] SongNames = new String[]{"G\u00fcm G\u00fcm",
                                                          "Yats\u0131n Yan\u0131ma",
                                                          "Prenses",
                                                          "Emrin Olur",
                                                          "Hangimiz Sevmedik",
                                                          "Benim Ol",
                                                          "Naber?",
                                                          "Bir Pazar Kahvaltisi",
                                                          "Incir",
                                                          "Sen Orda Yoksun"};

    /**
     * Performer names, paired by index with SongNames and albumUrls. Each is passed as the first
     * SongPickerItem constructor argument, ahead of the title and image address.
     */
    public static final String[] SingerNames = new String[]{"Ayse Hatun Onal",
                                                            "Gulden Mutlu",
                                                            "Hadise",
                                                            "Gulsen",
                                                            "Muslum Gurses",
                                                            "Edis",
                                                            "Hande Yener",
                                                            "Emre Aydin feat. Model",
                                                            "Behzat Gerceker & Enbe Orkestrasi",
                                                            "Goksel"};

}
