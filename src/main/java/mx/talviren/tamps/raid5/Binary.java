/*
 * XORs byte arrays element by element, into a new array (Xor) or in place into the first (Xor2);
 * both loop over the first array's length.
 */
package mx.talviren.tamps.raid5;

public class Binary {

    public static byte[] Xor(byte [] D1,byte [] D2){
    byte[] D3 = new byte[D1.length];
        for(int i=0;i<D1.length;i++){
            D3[i]=(byte)(D1[i]^D2[i]);        
        }
        return D3;
    }
    
    public static void Xor2(byte [] D1,byte [] D2){
        for(int i=0;i<D1.length;i++){
            D1[i]^=D2[i];        
        }
    }
    
}
