/*
 * Recovers the five data blocks, and from them the original matrix, out of the seven stored blocks
 * when at most one is missing, by reading the parity relations of BlocksGenerator.doServerBlocks
 * backwards. The list must follow the order D1, D2, D5, C1, C2, C3, C4. One overload takes the
 * missing index from the caller; the other finds it as the first null entry and falls back to a
 * no-loss path. Both end in BlocksGenerator.dataBlocksToMatrix.
 */
package com.beltadex;

import com.server.utilities.Binary;

import java.util.ArrayList;

/*Se le pasa el array de bloques leidos de los servidores y se le pasa
la posición del bloque caído para que sea posible su reconstrucción.
Para poder que fuera más flexible entre las posiciones de los bloques que podrían llegar 
se le pasa la posicion del bloque que ha fallado. Mientras solo haya un servidor
caído es posible la reconstrucción de los bloques.*/
public class Rebuilder {

    /**
     * serverFailed is the index of the lost block in the seven-block list; any value outside 0 to
     * 6 matches no case and the method returns null.
     */
    public static byte[][] rebuildBlocks(ArrayList<byte[]> serverBlocks, int serverFailed) {
        byte[][] matrix = null;
        byte[] D1_;
        byte[] D2_;
        byte[] D5_;
        byte[] C1_;
        byte[] C2_;
        byte[] C3_;
        byte[] C4_;
        byte[] D1;
        byte[] D2;
        byte[] D3;
        byte[] D4;
        byte[] D5;
        byte[] C4;

        // All seven entries are read up front, but each branch below avoids reading the block its
        // index names, so that entry may be null.
        D1_ = serverBlocks.get(0);
        D2_ = serverBlocks.get(1);
        D5_ = serverBlocks.get(2);
        C1_ = serverBlocks.get(3);
        C2_ = serverBlocks.get(4);
        C3_ = serverBlocks.get(5);
        C4_ = serverBlocks.get(6);

        System.out.println("Tamaño" + serverBlocks.size());
        ArrayList<byte[]> temp = new ArrayList<>();
        switch (serverFailed) {
            case 0:
                // D1 lost: D1 = Xor(C1, D2), relying on Xor(Xor(a, b), b) giving back a; D3 then
                // comes from D2 with C2 and D4 from D5 with C4.
                D1 = Binary.Xor(C1_, D2_);
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 1:
                D1 = D1_;
                // D2 lost: it is recovered from D1 and C1 first, because D3 is then derived from
                // that recovered D2 through C2.
                D2 = Binary.Xor(D1_, C1_);
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 2:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                // D5 lost: Xor(D3, C3) gives D4 and Xor(D4, C4) gives D5, so D3 must be computed
                // first and D4 is then taken from D5 and C4.
                D5 = Binary.Xor(Binary.Xor(D3, C3_), C4_);
                D4 = Binary.Xor(D5, C4_);

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 3:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                // C1 lost: D1 and D2 are read directly; C4 is rebuilt from D3, C3 and D5 (D4 xor
                // D5), and D4 then comes from D5 and that value.
                C4 = Binary.Xor(Binary.Xor(D3, C3_), D5_);
                D5 = D5_;
                D4 = Binary.Xor(D5, C4);

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 4:
                D1 = D1_;
                D2 = D2_;
                // C2 lost: D3 cannot come from D2, so the chain runs backwards, D4 from D5 and C4
                // and then D3 from D4 and C3, which fixes that order.
                D4 = Binary.Xor(D5_, C4_);
                D3 = Binary.Xor(D4, C3_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 5:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D5_, C4_);
                // C3 lost: D5 is computed as Xor(D4, C4), which gives back the stored D5 because
                // D4 itself came from D5 and C4.
                D5 = Binary.Xor(D4, C4_);

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;

            case 6:
                D1 = D1_;
                D2 = D2_;
                // C4 lost: D4 comes forward from D3 and C3 instead of from D5.
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D3, C3_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;

        }

        return matrix;
    }

    /**
     * Same recovery as the two-argument form, but the missing index is found from the data: only
     * the first null is noticed, and a list with no null takes the default branch.
     */
    public static byte[][] rebuildBlocks(ArrayList<byte[]> serverBlocks) {
        byte[][] matrix = null;
        byte[] D1_;
        byte[] D2_;
        byte[] D5_;
        byte[] C1_;
        byte[] C2_;
        byte[] C3_;
        byte[] C4_;
        byte[] D1;
        byte[] D2;
        byte[] D3;
        byte[] D4;
        byte[] D5;
        byte[] C4;

        D1_ = serverBlocks.get(0);
        D2_ = serverBlocks.get(1);
        D5_ = serverBlocks.get(2);
        C1_ = serverBlocks.get(3);
        C2_ = serverBlocks.get(4);
        C3_ = serverBlocks.get(5);
        C4_ = serverBlocks.get(6);

        System.out.println("Tamaño" + serverBlocks.size());
        ArrayList<byte[]> temp = new ArrayList<>();
        // -1 stands for no missing block and selects the default branch.
        int serverFailed = -1;

        // Busca el primer bloque que falta
        for (int i = 0; i < serverBlocks.size(); i++) {
            if (serverBlocks.get(i) == null) {
                serverFailed = i;
                break;
            }
        }

        switch (serverFailed) {
            case 0:
                D1 = Binary.Xor(C1_, D2_);
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 1:
                D1 = D1_;
                D2 = Binary.Xor(D1_, C1_);
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 2:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                D5 = Binary.Xor(Binary.Xor(D3, C3_), C4_);
                D4 = Binary.Xor(D5, C4_);

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 3:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                C4 = Binary.Xor(Binary.Xor(D3, C3_), D5_);
                D5 = D5_;
                D4 = Binary.Xor(D5, C4);

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 4:
                D1 = D1_;
                D2 = D2_;
                D4 = Binary.Xor(D5_, C4_);
                D3 = Binary.Xor(D4, C3_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            case 5:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2_, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = Binary.Xor(D4, C4_);

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;

            case 6:
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D3, C3_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;
            default:
                // No block missing: D1, D2 and D5 are taken directly and D3 and D4 come from C2
                // and C4, so C1 and C3 go unused here.
                D1 = D1_;
                D2 = D2_;
                D3 = Binary.Xor(D2, C2_);
                D4 = Binary.Xor(D5_, C4_);
                D5 = D5_;

                temp.add(D1);
                temp.add(D2);
                temp.add(D3);
                temp.add(D4);
                temp.add(D5);
                matrix = BlocksGenerator.dataBlocksToMatrix(temp);
                break;

        }

        return matrix;
    }
}
