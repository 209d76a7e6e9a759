/*
 * Describes a product type by id and name, with a count and an editable flag. It holds two product
 * lists that start empty, so their getters return a list unless set_products is given null.
 */
package gr.belvitor.wavetask;

import java.util.ArrayList;

public class ProductType {

    private int _id;
    private String _name;
    private boolean _editable=true;
    private int _count=0;
    private ArrayList<Product> _products=new ArrayList<>();
    private ArrayList<Product> _SpecialProducts=new ArrayList<>();
    public ProductType(int id, String name) {
        this._id = id;
        this._name=name;
    }

    /**
     * Returns the list itself, so changes made by the caller show up here, as do those from
     * removeProduct and addProduct.
     */
    public ArrayList<Product> get_products() {
        return _products;
    }

    public void set_products(ArrayList<Product> items) {
        this._products = items;
    }

    public ArrayList<Product> get_SpecialProducts() {
        return _SpecialProducts;
    }

    /**
     * Removes by index; an index outside the list makes ArrayList throw IndexOutOfBoundsException.
     */
    public void removeProduct(int position){
        this._products.remove(position);
    }

    public void addProduct (Product product){
        this._products.add(product);
    }

    public boolean is_editable() {
        return _editable;
    }

    public void set_editable(boolean _editable) {
        this._editable = _editable;
    }

    public void toggleEditable (){this._editable=!this._editable;}

    public void set_count(int _Count) {
        this._count = _Count;
    }

    public String get_name() {
        return _name;
    }

    public int get_id() {
        return _id;
    }

    public int get_count() {
        return _count;
    }

}
