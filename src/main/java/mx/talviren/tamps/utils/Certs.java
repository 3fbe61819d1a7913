/*
 * Holds one certificate record: several text fields and an integer serial, all fixed at
 * construction and exposed only through getters. Equality and hashing rest on the serial alone.
 * Two records with the same serial therefore collide in sets and maps even when every text field
 * differs.
 */
package mx.talviren.tamps.utils;

public class Certs {

    private final String nombre;
    private final String unidad;
    private final String dependencia;
    private final String ciudad;
    private final String estado;
    private final String pais;
    private final String alias;
    private final int serial;

    public Certs(int _serial, String _nombre, String _unidad, String _dependencia, String _ciudad, String _estado, String _pais, String _alias) {
        this.nombre = _nombre;
        this.unidad = _unidad;
        this.dependencia = _dependencia;
        this.ciudad = _ciudad;
        this.estado = _estado;
        this.pais = _pais;
        this.alias = _alias;
        this.serial = _serial;
    }

    public String getNombre() {
        return nombre;
    }

    public String getUnidad() {
        return unidad;
    }

    public String getDependencia() {
        return dependencia;
    }

    public String getCiudad() {
        return ciudad;
    }

    public String getEstado() {
        return estado;
    }

    public String getPais() {
        return pais;
    }

    public String getAlias() {
        return alias;
    }

    public int getSerial() {
        return serial;
    }

    @Override
    public int hashCode() {
        // Only the serial enters the hash; for serial 5 the result is 89 * 3 + 5 = 272.
        int hash = 3;
        hash = 89 * hash + this.serial;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Certs other = (Certs) obj;
        // Text fields are ignored here, matching hashCode.
        if (this.serial != other.serial) {
            return false;
        }
        return true;
    }

}
