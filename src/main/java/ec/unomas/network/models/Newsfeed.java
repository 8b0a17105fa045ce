package ec.unomas.network.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/** Cached news feed rows (ActiveAndroid table). */
@Table(name = "newsfeed")
public class Newsfeed extends Model {
}
