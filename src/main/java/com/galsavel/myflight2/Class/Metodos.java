/*
 * Combines an altitude difference and one second of horizontal travel (veloHor / 3.6) into a
 * truncated straight-line distance.
 */
package com.galsavel.myflight2.Class;

public class Metodos {

    public  static int calculoEspacial(int altHor1, int altHor2, int veloHor ) {
        int distVer = altHor1 > altHor2 ? altHor1 - altHor2 : altHor2 - altHor1;
        int distHor = (int) (veloHor / 3.6);
        return (int) (Math.sqrt((distVer * distVer) + (distHor * distHor)));
    }
}
